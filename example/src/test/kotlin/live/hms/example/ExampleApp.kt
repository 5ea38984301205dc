// The library's start: what an app writes to preview, join a room, send a message and leave, printing each
// listener callback. The room server is the stand-in of stubs/roomserver, started here on localhost; Robolectric is
// only the Android host (it grants the camera and microphone, as the user would, and lists the device's camera).
// Run: mvn -q -pl example -am test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
package live.hms.example

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.util.concurrent.CountDownLatch
import live.hms.roomserver.RoomServer
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSPreviewListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExampleApp {
    /**
     * One latch per step: it is counted down once by done or by a terminal error, and await swaps
     * in a new one after each step.
     */
    private var step = CountDownLatch(1)
    /**
     * Set only by a terminal error; await rethrows it to end the run.
     */
    private var failure: HMSException? = null

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The host's part: the user grants the permissions, and the device has a front camera.
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT
        )
        // The camera entry gets a front lens, and the camera manager lists it under id "0".
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)

        // The token's room and role and the server's init endpoint send the SDK to this local
        // server.
        val server = RoomServer().start()
        try {
            val config = HMSConfig(
                userName = "Ada",
                authtoken = RoomServer.token(room = "example-room", role = "host", user = "ada"),
                initEndpoint = server.initEndpoint,
            )
            val hmsSdk = HMSSDK.Builder(app).build()

            // Each call is followed by await, so the SDK sees preview, join, broadcast and leave
            // strictly in that order, each after the previous one reported.
            hmsSdk.preview(config, previewListener)
            await("preview")
            hmsSdk.join(config, updateListener)
            await("join")
            hmsSdk.sendBroadcastMessage("Hello, room!", "chat", messageListener)
            await("broadcast")
            hmsSdk.leave(leaveListener)
            await("leave")
        } finally {
            // Runs even when an await throws, so the server stops after a failed or timed-out
            // step.
            server.shutdown()
        }
    }

    /**
     * Only onPreview or a terminal error ends the preview step; peer and room updates are printed.
     */
    private val previewListener = object : HMSPreviewListener {
        override fun onPreview(room: HMSRoom, localTracks: Array<HMSTrack>) =
            done("onPreview: room ${room.roomId}, local tracks ${localTracks.map { it.type }}")

        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) = println("preview onPeerUpdate: $type ${peer.name}")
        override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) = println("preview onRoomUpdate: $type")
        override fun onError(error: HMSException) = failed("preview onError", error)
    }

    /**
     * The same listener stays attached after join, so later room events keep printing during the
     * broadcast and leave steps; only onJoin completes the join step.
     */
    private val updateListener = object : HMSUpdateListener {
        override fun onJoin(room: HMSRoom) = done("onJoin: room ${room.roomId}, ${room.peerList.size} peer(s)")
        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) = println("onPeerUpdate: $type ${peer.name}")
        override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) = println("onRoomUpdate: $type")
        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) =
            println("onTrackUpdate: $type ${track.type} of ${peer.name}")

        override fun onMessageReceived(message: HMSMessage) =
            println("onMessageReceived: ${message.sender?.name}: ${message.message}")

        override fun onRoleChangeRequest(request: HMSRoleChangeRequest) = println("onRoleChangeRequest: $request")
        override fun onReconnecting(error: HMSException) = println("onReconnecting: ${error.message}")
        override fun onReconnected() = println("onReconnected")
        override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) = println("onRemovedFromRoom: $notification")
        override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) =
            println("onChangeTrackStateRequest: $details")

        override fun onError(error: HMSException) = failed("onError", error)
    }

    private val messageListener = object : HMSMessageResultListener {
        override fun onSuccess(hmsMessage: HMSMessage) = done("message sent: ${hmsMessage.message}")
        override fun onError(error: HMSException) = failed("message onError", error)
    }

    private val leaveListener = object : HMSActionResultListener {
        override fun onSuccess() = done("left the room")
        override fun onError(error: HMSException) = failed("leave onError", error)
    }

    private fun done(line: String) {
        println(line)
        step.countDown()
    }

    /** A terminal error ends the step; others are warnings the SDK goes on after. */
    private fun failed(where: String, error: HMSException) {
        println("$where: ${error.code} ${error.message}")
        // A non-terminal error is printed only, and the step keeps waiting for its success
        // callback or the 30 s limit.
        if (!error.isTerminal) return
        failure = error
        step.countDown()
    }

    /** Waits for the step's callback, letting the host's main looper run what the SDK posts to it. */
    private fun await(what: String) {
        val deadline = System.currentTimeMillis() + 30_000
        while (step.count > 0) {
            check(System.currentTimeMillis() < deadline) { "no callback for $what within 30 s" }
            // Callbacks the SDK posts to the main looper run only when the loop idles it here; the
            // short sleep gives other threads time between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A terminal error becomes the test's failure once its latch is released.
        failure?.let { throw it }
        // The new latch makes the next await wait for its own callback.
        step = CountDownLatch(1)
    }
}
