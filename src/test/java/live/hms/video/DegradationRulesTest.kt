/*
 * Tests how role policies, server layer updates and packet-loss stats change what a joined member
 * publishes and whether remote video is marked degraded. Server messages are injected through
 * reflection: the SDK's private delegate is read, and the JSON-RPC signal's own onMessage is
 * called with its private socket, so the SDK handles them like WebSocket traffic. Each step
 * records events.size first and then awaits or checks only the events after it. The packet-loss
 * test builds its own TrackDegradation, fed by a shared flow of stats bundles, and collects the
 * updates it fires.
 */
package live.hms.video

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeVideoTrackDegrader
import live.hms.video.connection.degredation.TrackDegradation
import live.hms.video.media.settings.HMSTrackSettings.InitState
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.SDKDelegate
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.signal.jsonrpc.JSONRpcSignal
import live.hms.video.transport.HMSTransport
import okhttp3.WebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Reads HMSSDK's private delegate field so tests can reach its store, transport and track status.
 */
internal val HMSSDK.delegate: SDKDelegate
    get() = HMSSDK::class.java.getDeclaredField("delegate").apply { isAccessible = true }.get(this) as SDKDelegate

/** Passes [json] to the member's signal as if the server had sent it on the WebSocket. */
internal fun RoomHarness.Member.fromServer(json: String) {
    // The casts expect the delegate to run the JSON-RPC signal over HMSTransport; any other type
    // throws ClassCastException here.
    val signal = (sdk.delegate.transportLayer as HMSTransport).signal as JSONRpcSignal
    val socket = JSONRpcSignal::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(signal) as WebSocket
    signal.onMessage(socket, json)
}

/** Role policy: what the local peer may publish; remote video degraded and restored on loss or by the server. */
class DegradationRulesTest : RoomHarness() {

    /**
     * One known_roles entry: it publishes what [allowed] lists with fixed video and audio params,
     * subscribes to host, and has a packet-loss threshold of 10 with [degradeGrace] seconds of
     * grace before degrading.
     */
    private fun role(name: String, allowed: String, degradeGrace: Int) = """"$name": {"name": "$name", "permissions": {},
        "publishParams": {"allowed": [$allowed], "video": {"bitRate": 400, "codec": "vp8", "frameRate": 30, "width": 640, "height": 480},
          "audio": {"bitRate": 32, "codec": "opus"}},
        "subscribeParams": {"subscribeTo": ["host"], "subscribeDegradation":
          {"packetLossThreshold": 10, "degradeGracePeriodSeconds": $degradeGrace, "recoverGracePeriodSeconds": 2}}}"""

    /**
     * An on-policy-change that makes [name] the local role, with host (audio and video, grace 3)
     * and listener (audio only, grace 0) as the known roles.
     */
    private fun policy(name: String) = """{"jsonrpc": "2.0", "method": "on-policy-change", "params": {"name": "$name",
        "known_roles": {${role("host", "\"audio\", \"video\"", 3)}, ${role("listener", "\"audio\"", 0)}}, "template_id": "t-2"}}"""

    @Test
    fun aPolicyThatDeniesVideoUnpublishesTheLocalVideoAndOneThatAllowsItPublishesItAgain() {
        val ada = joined("ada")
        ada.await("track TRACK_ADDED VIDEO ada")
        assertFalse(ada.events.any { it.startsWith("peer ROLE_CHANGED") })
        val store = ada.sdk.delegate.store
        val audio = ada.sdk.getLocalPeer()!!.audioTrack!!
        // The audio's initial state is set to muted so the test can see whether the role switch
        // keeps or resets the other audio settings.
        runBlocking { audio.setSettings(audio.settings.builder().initialState(InitState.MUTED).build()) }

        // Later awaits look only past this index, so events from the join cannot satisfy them.
        var from = ada.events.size
        ada.fromServer(policy("listener"))
        ada.await("peer ROLE_CHANGED ada", from)
        ada.await("track TRACK_REMOVED VIDEO ada", from)
        val local = ada.sdk.getLocalPeer()!!
        assertEquals("listener", local.hmsRole.name)
        assertNull(local.videoTrack)
        assertNotNull(local.audioTrack)
        // The role sets the audio bitrate; the other audio settings stay as they were.
        assertEquals(InitState.MUTED, local.audioTrack!!.settings.initialState)
        // The listener role still allows audio, so the audio track is kept instead of being
        // removed and added again.
        assertFalse(ada.events.drop(from).any { it.startsWith("track TRACK_REMOVED AUDIO") })
        // A zero grace period makes the role's degradation params invalid.
        assertEquals(false, store.subscribeDegradationParams?.isValid)

        from = ada.events.size
        ada.fromServer(policy("host"))
        ada.await("peer ROLE_CHANGED ada", from)
        ada.await("track TRACK_ADDED VIDEO ada", from)
        assertEquals("host", ada.sdk.getLocalPeer()!!.hmsRole.name)
        assertEquals(true, store.subscribeDegradationParams?.isValid)

        // The same role again is no role change.
        from = ada.events.size
        // Sending the identical policy again checks that the same role name gives no ROLE_CHANGED;
        // the fixed 500 ms pump is the window in which one could appear.
        ada.fromServer(policy("host"))
        pump(500)
        assertFalse(ada.events.drop(from).any { it.startsWith("peer ROLE_CHANGED") })
    }

    @Test
    fun layerUpdatesMarkARemoteVideoDegradedWhenItGetsNoLayerAndRestoredWhenItDoes() {
        val ada = joined("ada")
        joined("bob")
        ada.await("track TRACK_ADDED VIDEO bob")
        val video = ada.sdk.getRemotePeers().single().videoTrack!!
        // A layer update for this one track only: it expects the high layer and carries the given
        // current layer and subscriber_degraded flag.
        fun layer(current: String, degraded: Boolean) = """{"jsonrpc": "2.0", "method": "on-track-layer-update", "params": {"tracks":
            {"${video.trackId}": {"expected_layer": "high", "current_layer": "$current", "track_id": "${video.trackId}",
            "subscriber_degraded": $degraded, "publisher_degraded": false}}}}"""

        var from = ada.events.size
        ada.fromServer(layer("none", true))
        ada.await("track TRACK_DEGRADED VIDEO bob", from)
        assertTrue(video.isDegraded)
        from = ada.events.size
        ada.fromServer(layer("high", false))
        ada.await("track TRACK_RESTORED VIDEO bob", from)
        assertFalse(video.isDegraded)
        // A degraded subscriber that still gets a layer is not degraded, so losing the layer degrades it.
        ada.fromServer(layer("low", true))
        from = ada.events.size
        ada.fromServer(layer("none", true))
        ada.await("track TRACK_DEGRADED VIDEO bob", from)
        from = ada.events.size
        ada.fromServer(layer("high", false))
        ada.await("track TRACK_RESTORED VIDEO bob", from)
        // An unchanged state gives no update.
        from = ada.events.size
        // Repeating the restored state must fire no track event within the 300 ms of pumping.
        ada.fromServer(layer("high", false))
        pump(300)
        assertFalse(ada.events.drop(from).any { it.startsWith("track TRACK_") })
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun packetLossDegradesRemoteVideoAndItsEndRestoresIt() = runBlocking {
        val ada = joined("ada")
        joined("bob")
        ada.await("track TRACK_ADDED VIDEO bob")
        val video = ada.sdk.getRemotePeers().single().videoTrack!!
        val d = ada.sdk.delegate
        val updates = CopyOnWriteArrayList<String>()
        // Collects each track update it gets as its type and peer name, in the order fired.
        val fire: (List<SDKUpdate>) -> Unit = { list -> list.filterIsInstance<SDKUpdate.Track>().forEach { updates += "${it.type} ${it.peer.name}" } }
        val stats = MutableSharedFlow<StatsBundle>()
        // The degradation uses ada's real store, track status and analytics generator but takes
        // its stats only from the test's flow, and its updates go to fire rather than to the SDK
        // listener.
        val degradation = TrackDegradation(
            SubscribeVideoTrackDegrader(d.store, fire, d.centralTrackStatus, d.subscribeDegradationAnalyticsGenerator),
            stats, threshold = 10, initialDelay = 0, givenScope = CoroutineScope(Dispatchers.Default),
            initialDegradationTick = 1, initialRestorationTick = 1, trackEmitterFlow = flowOf(null),
            indicateSubscribeDegradationActive = {}, fireUpdates = fire, store = d.store,
        )
        // A MutableSharedFlow without replay drops emissions that no collector receives, so the
        // test waits until the degradation subscribes.
        stats.subscriptionCount.first { it > 0 }
        // A first sample with a lost-packet total of 0 sets the base that the next sample is
        // compared with.
        stats.emit(StatsBundle(0, emptyMap(), 0))
        // Collects the videos that have degradation enabled, so that bob's track is watched before
        // any loss is reported.
        degradation.getCurrentVideosWithDegradationEnabled(50)
        // The lost-packet total grows by 40 in a sample: over the threshold of 10.
        stats.emit(StatsBundle(40, emptyMap(), 0))
        awaitUpdate(updates, "TRACK_DEGRADED bob")
        assertTrue(video.isDegraded)
        // The total stays: no loss, so the video comes back.
        stats.emit(StatsBundle(40, emptyMap(), 0))
        awaitUpdate(updates, "TRACK_RESTORED bob")
        assertFalse(video.isDegraded)
        assertEquals(listOf("TRACK_DEGRADED bob", "TRACK_RESTORED bob"), updates)
        degradation.close()
    }

    /**
     * Polls for [update] for up to 10 seconds, pumping 20 ms between checks so queued SDK work can
     * run; on timeout the check fails with the updates seen so far.
     */
    private fun awaitUpdate(updates: List<String>, update: String) {
        val end = System.currentTimeMillis() + 10_000
        while (update !in updates) {
            check(System.currentTimeMillis() < end) { "no $update in $updates" }
            pump(20)
        }
    }
}
