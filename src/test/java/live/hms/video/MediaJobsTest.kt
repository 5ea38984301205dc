/*
 * Exercises screen share, audio share, video plugins and track controls end to end on Robolectric,
 * with the system parts the SDK needs supplied by the test. The capture service is built and
 * registered for bindService, a projection binder that answers the capability checks plays the
 * user's consent, and the audio service is swapped for a proxy that accepts playback-capture
 * policies. The frame widths seen by track sinks show whether capture, plugins and resolution
 * changes take effect. Two tests stop a share before the service connects, waiting without pumping
 * the main looper so that the connection cannot arrive first.
 */
package live.hms.video

import android.content.ComponentName
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.IAudioService
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import live.hms.video.media.settings.HMSVideoResolution
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.services.HMSScreenCaptureService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import org.webrtc.VideoFrame

/** Screen and audio share, video plugins, local and remote track controls. */
class MediaJobsTest : RoomHarness() {

    /** The host's part of bindService, as Android does it: the capture service, bound in process. */
    private fun hostCaptureService() {
        // The shadow hands this service's binder to any bindService call for the component, as the
        // system would after starting the service.
        val intent = Intent(app, HMSScreenCaptureService::class.java)
        val service = Robolectric.buildService(HMSScreenCaptureService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, HMSScreenCaptureService::class.java), service.onBind(intent))
    }

    /** The permission result the system's screen-capture dialog gives: it carries the projection's binder. */
    private fun projectionGrant() = Intent().putExtras(Bundle().apply {
        // This is the extra key under which the platform passes the projection binder in the grant
        // intent.
        putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", GrantedProjection())
    })

    /** The system's projection token: it answers canProjectAudio/Video/SecureVideo (3-5) and isValid (13) with true. */
    private class GrantedProjection : Binder() {
        // Every transaction succeeds without an exception; any code other than 3 to 5 and 13 gets
        // only an empty reply.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            reply?.writeNoException()
            if (code in 3..5 || code == 13) reply?.writeInt(1)
            return true
        }
    }

    /**
     * Counts registerAudioPolicy calls made through the proxy, so that a share stopped early can
     * be shown to register none.
     */
    private val policyRequests = AtomicInteger()

    /** Waits for [event] without running the main looper, where the capture service's connection arrives. */
    private fun Member.awaitUnpumped(event: String) {
        val end = System.currentTimeMillis() + 20_000
        // Sleeping instead of pumping keeps the main looper still, so a queued service connection
        // stays undelivered while the share starts and stops.
        while (event !in events) {
            check(System.currentTimeMillis() < end) { "$name: no '$event' in $events" }
            Thread.sleep(10)
        }
    }

    /** The host's audio service, which registers the playback-capture policy an audio share asks for. */
    private fun hostAudioPolicies(): () -> Unit {
        // The real service is kept, both for every other method and for the restore function
        // returned below.
        val original = ReflectionHelpers.callStaticMethod<IAudioService>(AudioManager::class.java, "getService")
        // The proxy answers registerAudioPolicy with a fixed id and never passes that call to the
        // real service.
        val service = Proxy.newProxyInstance(IAudioService::class.java.classLoader, arrayOf(IAudioService::class.java)) { _, method, args ->
            if (method.name == "registerAudioPolicy") "capture-policy".also { policyRequests.incrementAndGet() }
            else method.invoke(original, *args.orEmpty())
        }
        // Replaces AudioManager's cached static service, so AudioManager calls reach the proxy
        // until the returned function puts the original back.
        ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", service)
        return { ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", original) }
    }

    /**
     * Polls [condition] for up to 20 seconds, pumping the main looper in 20 ms steps so that SDK
     * callbacks posted there run.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            pump(20)
        }
    }

    /** Widths of the frames that reach [track]'s sinks. */
    private fun widthsOf(track: HMSLocalVideoTrack) =
        CopyOnWriteArrayList<Int>().also { widths -> track.addSink { widths += it.buffer.width } }

    @Test
    fun screenShareReachesTheOtherPeerAndEnds() {
        hostCaptureService()
        val ada = joined("ada")
        val bob = joined("bob")
        bob.await("track TRACK_ADDED VIDEO ada")
        val from = bob.events.size
        ada.sdk.startScreenshare(ada.action("share"), projectionGrant())
        ada.await("share ok")
        assertTrue(ada.sdk.isScreenShared())
        val screen = ada.sdk.getLocalPeer()!!.auxiliaryTracks.single() as HMSLocalVideoTrack
        assertEquals("screen", screen.source)
        val widths = widthsOf(screen)
        // Frames at the sink show that capture through the granted projection really runs, not
        // only that the track exists.
        until("screen frames") { widths.isNotEmpty() }
        // The search starts from the index taken before the share, so ada's camera video added
        // earlier cannot satisfy it.
        bob.await("track TRACK_ADDED VIDEO ada", from)
        assertEquals(listOf("screen"), bob.sdk.getRemotePeers().single().auxiliaryTracks.map { it.source })

        ada.sdk.stopScreenshare(ada.action("unshare"))
        ada.await("unshare ok")
        assertFalse(ada.sdk.isScreenShared())
        bob.await("track TRACK_REMOVED VIDEO ada", from)
        assertTrue(bob.sdk.getRemotePeers().single().auxiliaryTracks.isEmpty())
        // Bob must also drop the metadata he kept for the removed track id.
        assertFalse(bob.sdk.delegate.store.hasTrackMetadataFor(screen.trackId))

        // Stopped before the capture service connects: the bind is undone and capture never starts.
        ada.sdk.startScreenshare(ada.action("share again"), projectionGrant())
        ada.awaitUnpumped("share again ok")
        ada.sdk.stopScreenshare(ada.action("unshare again"))
        ada.awaitUnpumped("unshare again ok")
        pump(300)
        // With the looper held still, this attempt's bind is undone before its connection arrives;
        // the two unbinds are one for each share.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        assertEquals(2, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun audioShareStartsChangesModeAndStops() {
        hostCaptureService()
        val restoreAudioService = hostAudioPolicies()
        try {
            val ada = joined("ada")
            ada.sdk.startAudioshare(ada.action("audioshare"), projectionGrant(), AudioMixingMode.MUSIC_ONLY)
            ada.await("audioshare ok")
            // The bind is waited for rather than asserted, because it may come after the success
            // callback.
            until("the capture service bound") { shadowOf(app).boundServiceConnections.isNotEmpty() }
            val connection = shadowOf(app).boundServiceConnections.single()
            ada.sdk.setAudioMixingMode(AudioMixingMode.TALK_AND_MUSIC)
            ada.sdk.stopAudioshare(ada.action("audiostop"))
            ada.await("audiostop ok")
            // Stopping unbinds exactly the connection that the start bound.
            assertEquals(listOf(connection), shadowOf(app).unboundServiceConnections)

            // Stopped before the capture service connects: the bind is undone and capture never starts.
            val policies = policyRequests.get()
            ada.sdk.startAudioshare(ada.action("audioshare again"), projectionGrant(), AudioMixingMode.MUSIC_ONLY)
            ada.awaitUnpumped("audioshare again ok")
            ada.sdk.stopAudioshare(ada.action("audiostop again"))
            ada.awaitUnpumped("audiostop again ok")
            pump(300)
            assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
            // No playback-capture policy was registered for the share that was stopped before the
            // service connected.
            assertEquals(policies, policyRequests.get())
        } finally {
            restoreAudioService()
        }
    }

    /** Halves each frame it gets, so its work shows in the frames the track sends. */
    class HalfSize : HMSVideoPlugin() {
        var stopped = false
        override fun isSupported() = true
        override suspend fun init() {}
        /**
         * The new frame keeps the input's timestamp, but it has rotation 0 and a buffer that
         * reports half the input's width and height.
         */
        override fun processVideoFrame(input: VideoFrame): VideoFrame {
            val half = object : VideoFrame.Buffer {
                override fun getWidth() = input.buffer.width / 2
                override fun getHeight() = input.buffer.height / 2
            }
            return VideoFrame(half, 0, input.timestampNs)
        }
        override fun stop() { stopped = true }
    }

    @Test
    fun aVideoPluginProcessesTheCameraFramesUntilRemoved() {
        val ada = joined("ada")
        val widths = widthsOf(ada.sdk.getLocalPeer()!!.videoTrack!!)
        until("camera frames") { widths.isNotEmpty() }
        // The unprocessed camera width is the reference for both the halved frames and the
        // restored ones.
        val full = widths.first()
        val plugin = HalfSize()
        ada.sdk.addPlugin(plugin, ada.action("add"))
        ada.await("add ok")
        assertEquals(listOf(plugin), ada.sdk.getPlugins())
        widths.clear()
        // Any frame of half width shows that the plugin is in the path; the widths were cleared so
        // that earlier frames do not count.
        until("halved frames") { full / 2 in widths }

        ada.sdk.removePlugin(plugin, ada.action("remove"))
        ada.await("remove ok")
        assertTrue(plugin.stopped)
        assertEquals(emptyList<HMSVideoPlugin>(), ada.sdk.getPlugins())
        // Three full-width frames in a row show that frames no longer pass through the plugin, not
        // just one frame that was still in flight.
        until("full frames again") { widths.size >= 3 && widths.takeLast(3).all { it == full } }
    }

    @Test
    fun localAndRemoteTrackControls() {
        // Adds a back camera with id 1 to the shadow camera manager, so switchCamera has a
        // back-facing camera to move to.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", back)
        val ada = joined("ada")
        val bob = joined("bob")
        bob.await("track TRACK_ADDED AUDIO ada")
        bob.await("track TRACK_ADDED VIDEO ada")
        val local = ada.sdk.getLocalPeer()!!
        val remote = bob.sdk.getRemotePeers().single()
        // Mutes and unmutes each local track in turn and checks that bob's copy of it follows.
        for ((track, type) in listOf(local.audioTrack!! to "AUDIO", local.videoTrack!! to "VIDEO")) {
            val from = bob.events.size
            track.setMute(true)
            bob.await("track TRACK_MUTED $type ada", from)
            assertTrue(remote.allTracks.single { it.trackId == track.trackId }.isMute)
            track.setMute(false)
            bob.await("track TRACK_UNMUTED $type ada", from)
            assertFalse(remote.allTracks.single { it.trackId == track.trackId }.isMute)
        }

        val video = local.videoTrack!!
        video.switchCamera(ada.action("switch"))
        ada.await("switch ok")
        assertEquals(CameraFacing.BACK, video.settings.cameraFacing)
        val widths = widthsOf(video)
        // The 1280-wide frames awaited below show that the capture size really changed to the new
        // resolution.
        runBlocking { video.setSettings(video.settings.builder().resolution(HMSVideoResolution(1280, 720)).build()) }
        widths.clear()
        until("1280-wide frames") { 1280 in widths }

        val heard = remote.audioTrack!!
        heard.setPlaybackAllowed(false)
        until("playback off") { !heard.isPlaybackAllowed() }
    }

    @Test
    fun refusals() {
        val ada = member("ada")
        // Ada has not joined yet, so stopping a share that was never started is refused.
        ada.sdk.stopScreenshare(ada.action("unshare"))
        ada.await("unshare error 3000")
        val sdkInt = Build.VERSION.SDK_INT
        // Audio share is refused with 6010 on Android P; the version is faked only for this call
        // and is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            ada.sdk.startAudioshare(ada.action("audioshare"), projectionGrant())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt)
        }
        ada.await("audioshare error 6010")

        ada.sdk.join(ada.config, ada)
        ada.await("onJoin")
        // Without the back camera that the other test adds, switchCamera is refused with 3001.
        ada.sdk.getLocalPeer()!!.videoTrack!!.switchCamera(ada.action("switch"))
        ada.await("switch error 3001")
        val unsupported = object : HMSVideoPlugin() {
            override fun isSupported() = false
            override suspend fun init() {}
            override fun processVideoFrame(input: VideoFrame) = input
            override fun stop() {}
        }
        // A plugin whose isSupported returns false is refused with 7001.
        ada.sdk.addPlugin(unsupported, ada.action("add"))
        ada.await("add error 7001")
    }
}
