/*
 * Checks room-wide state that one host changes and the other members see: RTMP streaming and
 * browser recording, HLS with its variants, a peer's own name and metadata, and session metadata,
 * plus a streaming request the server refuses. Each test issues the call on ada and waits for her
 * action listener. It then waits on each member for the matching room or peer update before
 * reading state from getRoom or the peer list. The stop steps take per-member from indexes so the
 * start updates cannot satisfy them.
 */
package live.hms.video

import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSSessionMetadataListener
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSRecordingConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** RTMP and recording, HLS, own name and metadata, session metadata. */
class RoomStateJobsTest : RoomHarness() {

    /**
     * Either state may be absent, in which case the string shows null for it.
     */
    private fun RoomHarness.Member.streaming() = sdk.getRoom()!!.let {
        "rtmp=${it.rtmpHMSRtmpStreamingState?.running} recording=${it.browserRecordingState?.running}"
    }

    @Test
    fun rtmpAndRecordingStartAndStopForEveryone() {
        val ada = joined("ada")
        val bob = joined("bob")
        // The arguments are the meeting URL, one RTMP URL, and recording turned on.
        ada.sdk.startRtmpOrRecording(HMSRecordingConfig("https://meet/room-1", listOf("rtmp://live/key"), true), ada.action("start"))
        ada.await("start ok")
        for (m in listOf(ada, bob)) {
            m.await("room RTMP_STREAMING_STATE_UPDATED")
            m.await("room BROWSER_RECORDING_STATE_UPDATED")
            assertEquals("rtmp=true recording=true", m.streaming())
        }
        // Event counts per member, in ada, bob order, taken before the stop so only the stop's
        // updates match.
        val from = listOf(ada.events.size, bob.events.size)
        ada.sdk.stopRtmpAndRecording(ada.action("stop"))
        ada.await("stop ok", from[0])
        listOf(ada, bob).forEachIndexed { i, m ->
            m.await("room RTMP_STREAMING_STATE_UPDATED", from[i])
            m.await("room BROWSER_RECORDING_STATE_UPDATED", from[i])
            assertEquals("rtmp=false recording=false", m.streaming())
        }
    }

    @Test
    fun hlsStartsWithItsVariantsAndStops() {
        val ada = joined("ada")
        val bob = joined("bob")
        val variant = HMSHLSMeetingURLVariant("https://meet/room-1", "main")
        ada.sdk.startHLSStreaming(HMSHLSConfig(listOf(variant)), ada.action("hls"))
        ada.await("hls ok")
        for (m in listOf(ada, bob)) {
            m.await("room HLS_STREAMING_STATE_UPDATED")
            val state = m.sdk.getRoom()!!.hlsStreamingState!!
            assertEquals(true, state.running)
            assertEquals(listOf("https://meet/room-1" to "main"), state.variants!!.map { it.meetingUrl to it.metadata })
        }
        val from = listOf(ada.events.size, bob.events.size)
        ada.sdk.stopHLSStreaming(hmsActionResultListener = ada.action("hls stop"))
        ada.await("hls stop ok", from[0])
        listOf(ada, bob).forEachIndexed { i, m ->
            m.await("room HLS_STREAMING_STATE_UPDATED", from[i])
            assertEquals(false, m.sdk.getRoom()!!.hlsStreamingState!!.running)
            // Once stopped, the HLS state no longer lists variants.
            assertNull(m.sdk.getRoom()!!.hlsStreamingState!!.variants)
        }
    }

    @Test
    fun nameAndMetadataChangesReachTheOthers() {
        val ada = joined("ada")
        val bob = joined("bob")
        ada.sdk.changeName("ada lovelace", ada.action("name"))
        ada.await("name ok")
        // ada's own peer shows the new name as soon as the action succeeds.
        assertEquals("ada lovelace", ada.sdk.getLocalPeer()!!.name)
        bob.await("peer NAME_CHANGED ada lovelace")
        ada.sdk.changeMetadata("""{"hand":"raised"}""", ada.action("metadata"))
        ada.await("metadata ok")
        assertEquals("""{"hand":"raised"}""", ada.sdk.getLocalPeer()!!.metadata)
        // The update is matched under the new name, since the name change came first.
        bob.await("peer METADATA_CHANGED ada lovelace")
        assertEquals("""{"hand":"raised"}""", bob.sdk.getRemotePeers().single().metadata)
    }

    @Test
    fun sessionMetadataIsReadBackByEveryone() {
        val ada = joined("ada")
        val bob = joined("bob")
        ada.sdk.setSessionMetaData("pinned: hello", ada.action("set"))
        ada.await("set ok")
        for (m in listOf(ada, bob)) {
            // The read is asynchronous: the result arrives through the listener as a "session …"
            // event.
            m.sdk.getSessionMetaData(m.sessionMetadata())
            assertEquals("session pinned: hello", m.await("session"))
        }
    }

    @Test
    fun streamingRequestsTheServerRefusesReachOnError() {
        val ada = joined("ada")
        // Neither RTMP URLs nor recording: the server's error code comes through.
        ada.sdk.startRtmpOrRecording(HMSRecordingConfig("https://meet/room-1", emptyList(), false), ada.action("start"))
        // The server's 400 reaches the action listener's onError as the exception code.
        ada.await("start error 400")
    }

    /**
     * Records "session <value>", which reads "session null" when the server returns no metadata.
     */
    private fun RoomHarness.Member.sessionMetadata() = object : HMSSessionMetadataListener {
        override fun onSuccess(sessionMetadata: String?) { events += "session $sessionMetadata" }
        override fun onError(error: HMSException) { events += "session error ${error.code}" }
    }
}
