/*
 * Bridges the signal to the transport. It answers subscribe offers, routes trickled candidates to
 * the publish or subscribe connection, passes notifications to the transport's observer, and
 * launches separate handlers on HMSCoroutineScope for server errors and socket failures. It also
 * exposes the retry scheduler's dependencies to the signal.
 */
package live.hms.video.transport

import com.google.gson.JsonObject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.factories.MediaConstraintsFactory
import live.hms.video.signal.ISignalEventsObserver
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

/**
 * Handles what arrives on the transport's signal: the server's subscribe offers and ICE
 * candidates, notifications, server errors and the loss of the socket.
 */
internal class SignalObserver(private val transport: HMSTransport) : ISignalEventsObserver {

    /**
     * The server offers what this peer subscribes to; the subscribe connection answers it.
     */
    override suspend fun onOffer(jsep: HMSSessionDescription) {
        HMSLogger.d(TAG, "[role=SUBSCRIBE] onOffer START ⏰")
        try {
            val connection = transport.subscribeConnection
            // The remote offer must be set before buffered candidates are added and before an
            // answer can be created.
            connection.setRemoteDescription(jsep.native())
            // Candidates that came before the first offer are applied now, once.
            connection.candidates.forEach { connection.addIceCandidate(it) }
            connection.candidates.clear()
            val answer = connection.createAnswer(MediaConstraintsFactory.makeSubscribeAnswerConstraints())
            connection.setLocalDescription(answer)
            // Sent only after setLocalDescription succeeds; a failure in any earlier step skips
            // sending it.
            transport.signal.answer(HMSSessionDescription.from(answer))
            HMSLogger.d(TAG, "[role=SUBSCRIBE] onOffer DONE ✅")
        } catch (ex: HMSException) {
            HMSLogger.e(TAG, "[role=SUBSCRIBE] onOffer FAILED ❌", ex)
            // A failed offer is logged, reported as a subscribe failure, then swallowed; only
            // HMSException is caught.
            transport.analyticsEventsService.queue(AnalyticsEventFactory.subscribeFail(ex)).flush()
        }
    }

    override fun onTrickle(trickle: HMSTrickle) {
        // The trickle's role picks the connection, and since the when covers both roles, no
        // default branch is needed.
        val connection = when (trickle.role) {
            HMSConnectionRole.PUBLISH -> transport.publishConnection
            HMSConnectionRole.SUBSCRIBE -> transport.subscribeConnection
        }
        connection.addIceCandidate(trickle.candidate.native())
    }

    override fun onNotification(message: JsonObject) {
        transport.observer.onNotification(message)
    }

    override fun onServerError(error: HMSException) {
        HMSLogger.e(TAG, "onServerError: ${error.description}")
        // Because this method is not suspending, the leave is launched, and it runs after work
        // launched earlier on the single-threaded scope.
        HMSCoroutineScope.launch { HMSTransportServerErrorLeave(transport)() }
    }

    override fun onFailure(exception: HMSException) {
        HMSLogger.e(TAG, "onFailure: ${exception.description}")
        HMSCoroutineScope.launch { HMSTransportSignalDisconnectFailure(transport, exception)() }
    }

    /**
     * Returns the running retry's deferred for tfc, or null when none runs.
     */
    override suspend fun getDependency(tfc: TransportFailureCategory): CompletableDeferred<Long>? =
        transport.retryScheduler.getDependency(tfc)

    companion object {
        private const val TAG = "SignalObserver"
    }
}
