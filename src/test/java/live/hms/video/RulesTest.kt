/*
 * Checks how failures surface and which ones are retried. One test runs real joins against an init
 * endpoint served by MockWebServer, which fails with chosen codes before relaying to the room
 * server, and against a room server that refuses the WebSocket. The other calls retryOnFailure and
 * RetryScheduler directly. flakyInit's request count tells a single attempt from retries. The
 * second test runs inside runBlocking because the tracking callback is a suspending function.
 */
package live.hms.video

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.IRetryAttemptTracking
import live.hms.video.signal.jsonrpc.retryOnFailure
import live.hms.video.transport.RetryScheduler
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.transport.models.TransportState
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The error codes the SDK reports and which failures it retries. */
class RulesTest : RoomHarness() {

    /** An init endpoint that answers with [codes] in turn, then relays to the room server's init. */
    private fun flakyInit(vararg codes: Int) = MockWebServer().apply {
        // Codes are used one per request in order. The lock guards the queue in case MockWebServer
        // dispatches on several threads.
        val left = ArrayDeque(codes.toList())
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(left) { left.removeFirstOrNull() }?.let { return MockResponse().setResponseCode(it).setBody("refused $it") }
                // The relay keeps the query string and the Authorization header. The !! throws if
                // a request arrives without that header.
                val relay = Request.Builder().url("${server.initEndpoint}?${request.requestUrl!!.encodedQuery}")
                    .header("Authorization", request.getHeader("Authorization")!!).build()
                // use closes the relayed response after its code and body are copied.
                return OkHttpClient().newCall(relay).execute().use { MockResponse().setResponseCode(it.code).setBody(it.body!!.string()) }
            }
        }
        start()
    }

    @Test
    fun failuresReachOnErrorWithTheirCodesAndOnlyServerOrNetworkOnesAreRetried() {
        // A 404 from init is an HTTPError with that code, not retried.
        val notFound = flakyInit(404)
        // Built directly rather than through member, so stopHost does not call leave on it.
        val ada = Member("ada", config("ada").copy(initEndpoint = notFound.url("/init").toString()))
        ada.sdk.join(ada.config, ada)
        ada.await("error 404")
        // One request shows the 404 was not retried.
        assertEquals(1, notFound.requestCount)
        notFound.shutdown()

        // 503 and 429 are retried until init answers; the join then completes.
        val busy = flakyInit(503, 429)
        val bob = Member("bob", config("bob").copy(initEndpoint = busy.url("/init").toString()))
        bob.sdk.join(bob.config, bob)
        bob.await("onJoin")
        // Three requests: the 503, the 429, then the one relayed to the real init.
        assertEquals(3, busy.requestCount)
        bob.sdk.leave(bob.action("leave"))
        bob.await("leave ok")
        busy.shutdown()

        // A WebSocket upgrade refused with 401 is reported as that HTTP code.
        val cy = member("cy")
        // With the token refused, the room server declines the WebSocket upgrade.
        server.refusedTokens += cy.config.authtoken
        cy.sdk.join(cy.config, cy)
        cy.await("error 401")
    }

    @Test
    fun retryOnFailureAndTheSchedulerDecideWhetherToTryAgain() = runBlocking {
        val recorded = CopyOnWriteArrayList<Pair<EVENT_TYPE, Long>>()
        val tracking = object : IRetryAttemptTracking {
            override suspend fun numberedValue(eventType: EVENT_TYPE, times: Long) { recorded += eventType to times }
        }
        val serverError = ErrorFactory.WebsocketMethodErrors.ServerErrors(500, ErrorFactory.Action.JOIN, "busy")
        val badRequest = ErrorFactory.WebsocketMethodErrors.ServerErrors(400, ErrorFactory.Action.JOIN, "bad")
        val lost = ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(ErrorFactory.Action.NONE)
        // Only this call records an attempt, INIT_CALL with 1. The call at attempt 2, the 400 and
        // the plain exception all return false without recording.
        assertTrue(retryOnFailure(serverError, 0, tracking, EVENT_TYPE.INIT_CALL))
        assertFalse(retryOnFailure(serverError, 2, tracking, EVENT_TYPE.INIT_CALL))
        assertFalse(retryOnFailure(badRequest, 0, tracking, EVENT_TYPE.INIT_CALL))
        assertFalse(retryOnFailure(IllegalStateException("not an HMSException"), 0, tracking, EVENT_TYPE.INIT_CALL))
        assertEquals(listOf(EVENT_TYPE.INIT_CALL to 1L), recorded)

        // The scheduler repeats the task until it succeeds, reporting Reconnecting then Joined.
        val states = CopyOnWriteArrayList<TransportState>()
        // The state callback collects each state the scheduler reports.
        val scheduler = RetryScheduler(member("ada").sdk.delegate.transportLayer.analyticsEventsService) { s, _ -> states += s }
        var calls = 0
        // The task throws on call 1 and returns false on call 2, so the scheduler tries again.
        // Call 3 returns true, which makes three attempts.
        val attempts = scheduler.schedule(TransportFailureCategory.JoinAPIFailed, serverError, true, {
            calls++
            if (calls == 1) throw lost
            calls == 3
        })
        assertEquals(3, attempts)
        assertEquals(listOf(TransportState.Reconnecting, TransportState.Joined), states)
        // Without state changes, running out of time throws the last error the task raised.
        val thrown = runCatching {
            // With false, no states are reported. The task always throws the 400, and once the
            // 1_200 budget is spent that 400 is rethrown.
            scheduler.schedule(TransportFailureCategory.JoinAPIFailed, serverError, false, { throw badRequest }, 1_200)
        }.exceptionOrNull()
        assertEquals(400, (thrown as HMSException).code)
        // The failed run added no states to the list.
        assertEquals(listOf(TransportState.Reconnecting, TransportState.Joined), states)
    }
}
