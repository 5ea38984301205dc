package live.hms.example

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import live.hms.roomserver.RoomServer
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.*
import live.hms.video.sdk.models.*
import live.hms.video.sdk.models.enums.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ScratchTwo {
    fun l(who: String) = object : HMSUpdateListener {
        override fun onJoin(room: HMSRoom) = println("$who onJoin ${room.peerList.map { it.name }}")
        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) = println("$who onPeerUpdate: $type ${peer.name} ${peer.hmsRole.name}")
        override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) = println("$who onRoomUpdate: $type")
        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) = println("$who onTrackUpdate: $type ${track.type} of ${peer.name}")
        override fun onMessageReceived(message: HMSMessage) = println("$who onMessageReceived: ${message.sender?.name}: ${message.message}")
        override fun onRoleChangeRequest(request: HMSRoleChangeRequest) = println("$who onRoleChangeRequest: $request")
        override fun onReconnecting(error: HMSException) = println("$who onReconnecting: ${error.message}")
        override fun onReconnected() = println("$who onReconnected")
        override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) = println("$who onRemovedFromRoom: $notification")
        override fun onError(error: HMSException) = println("$who onError $error")
    }
    fun pump(ms: Long) { val end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        val server = RoomServer().start()
        val a = HMSSDK.Builder(app).build(); val b = HMSSDK.Builder(app).build()
        a.join(HMSConfig("A", RoomServer.token("r", "host", "a"), server.initEndpoint), l("A")); pump(3000)
        b.join(HMSConfig("B", RoomServer.token("r", "guest", "b"), server.initEndpoint), l("B")); pump(3000)
        val ml = object : HMSMessageResultListener { override fun onSuccess(hmsMessage: HMSMessage) = println("sent") ; override fun onError(error: HMSException) = println("send err $error") }
        a.sendBroadcastMessage("hi all", "chat", ml); pump(1000)
        val al = object : HMSActionResultListener { override fun onSuccess() = println("ok"); override fun onError(error: HMSException) = println("err $error") }
        a.changeRole(a.getRemotePeers().first(), a.getRoles().first { it.name == "host" }, true, al); pump(1500)
        a.changeName("A2", al); pump(1000)
        a.startRtmpOrRecording(HMSRecordingConfig("http://x", listOf(), true), al); pump(1000)
        a.removePeerRequest(a.getRemotePeers().first(), "bye", al); pump(2000)
        println("server joined: ${server.joinedPeers("r")}")
        a.leave(al); pump(1500)
        server.shutdown()
    }
}
