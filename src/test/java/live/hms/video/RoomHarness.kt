/*
 * Sets up each test and tears it down. Before a test it grants camera, microphone and Bluetooth
 * permissions, registers one front-facing camera with id "0" on the shadow CameraManager, and
 * starts a RoomServer. After a test it asks each recorded member's SDK to leave, pumps the looper
 * and shuts the server down. Only members made through member or joined are recorded. Each Member
 * owns one HMSSDK, listens to both its updates and its preview, and turns callbacks into strings
 * that tests match by prefix.
 */
package live.hms.video

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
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
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * The host of the job tests: Robolectric as the Android device (camera and microphone granted, one front camera),
 * the stand-in room server on localhost, and SDK instances that write each callback they get into [Member.events].
 */
@RunWith(RobolectricTestRunner::class)
abstract class RoomHarness {
    /**
     * Set in startHost; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var server: RoomServer
    private val members = mutableListOf<Member>()
    /**
     * A getter, so each read asks Robolectric for the current application.
     */
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        server = RoomServer().start()
    }

    @After
    fun stopHost() {
        // runCatching keeps one failing leave from stopping the rest of the clean-up and the
        // server shutdown.
        members.forEach { runCatching { it.sdk.leave() } }
        // Lets the work posted by the leaves run before the server goes away.
        pump(300)
        server.shutdown()
    }

    /**
     * The default token is built for room-1 from the given role and name. A caller may pass its
     * own token instead.
     */
    fun config(name: String, role: String = "host", token: String = RoomServer.token("room-1", role, name)) =
        HMSConfig(userName = name, authtoken = token, initEndpoint = server.initEndpoint)

    fun member(name: String, role: String = "host") = Member(name, config(name, role)).also { members += it }

    /** Preview then join, as an app does; returns once onJoin came. */
    fun joined(name: String, role: String = "host"): Member = member(name, role).apply {
        // Only join is called. onJoin is awaited with the default 45 s limit.
        sdk.join(config, this)
        await("onJoin")
    }

    /** Lets the main looper run what the SDK posts to it, for [ms] milliseconds. */
    fun pump(ms: Long) {
        // Each round idles the main looper, then sleeps 10 ms so SDK threads can progress. The
        // total can exceed ms by one round.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    inner class Member(val name: String, val config: HMSConfig) : HMSUpdateListener, HMSPreviewListener {
        /**
         * Each member has its own SDK instance, so several members act as separate clients of one
         * room.
         */
        val sdk: HMSSDK = HMSSDK.Builder(app).build()
        /**
         * Callbacks may arrive on SDK threads while await reads the list, hence a copy-on-write
         * list.
         */
        val events = CopyOnWriteArrayList<String>()
        /**
         * The last role request is kept so a test can pass it back to acceptChangeRole.
         */
        var lastRoleRequest: HMSRoleChangeRequest? = null
        var lastMessage: HMSMessage? = null

        /** Waits until an event starting with [prefix] is recorded after index [from]; returns it. */
        fun await(prefix: String, from: Int = 0, timeoutMs: Long = 45_000): String {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                // Returns the first matching event after index from. Repeating the same await
                // returns the same event unless from moves past it.
                events.drop(from).firstOrNull { it.startsWith(prefix) }?.let { return it }
                // The failure message lists every recorded event, to show what did arrive.
                check(System.currentTimeMillis() < end) { "$name: no '$prefix' in $events" }
                pump(20)
            }
        }

        /**
         * The name prefixes the result, e.g. action("mute") records "mute ok" or "mute error 400".
         */
        fun action(name: String) = object : HMSActionResultListener {
            override fun onSuccess() { events += "$name ok" }
            override fun onError(error: HMSException) { events += "$name error ${error.code}" }
        }

        fun messageResult() = object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) { events += "sent ${hmsMessage.message}" }
            override fun onError(error: HMSException) { events += "send error ${error.code}" }
        }

        override fun onPreview(room: HMSRoom, localTracks: Array<HMSTrack>) {
            // Track types are sorted so the string does not depend on their order.
            events += "onPreview ${localTracks.map { it.type }.sorted()}"
        }
        override fun onJoin(room: HMSRoom) { events += "onJoin ${room.roomId}" }
        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) { events += "peer $type ${peer.name}" }
        override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) { events += "room $type" }
        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
            events += "track $type ${track.type} ${peer.name}"
        }
        override fun onMessageReceived(message: HMSMessage) {
            lastMessage = message
            events += "message ${message.sender?.name}: ${message.message}"
        }
        override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
            lastRoleRequest = request
            events += "roleRequest ${request.suggestedRole.name}"
        }
        override fun onReconnecting(error: HMSException) { events += "onReconnecting" }
        override fun onReconnected() { events += "onReconnected" }
        override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
            // Records the removal reason and whether the whole room was ended, e.g. "removed too
            // loud roomEnded=false".
            events += "removed ${notification.reason} roomEnded=${notification.roomWasEnded}"
        }
        override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {
            events += "trackStateRequest ${details.track.type} mute=${details.mute}"
        }
        override fun onError(error: HMSException) { events += "error ${error.code}" }
    }
}
