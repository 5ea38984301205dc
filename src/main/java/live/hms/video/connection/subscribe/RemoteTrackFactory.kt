/*
 * Wraps each native track of the subscribe connection in the SDK's remote audio or video track.
 * Each video track captures the session counter when it is made, and close bumps that counter.
 * Earlier tracks then stop reporting sink changes, without the factory keeping any list of them.
 */
package live.hms.video.connection.subscribe

import java.io.Closeable
import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

/**
 * Wraps the subscribe connection's native tracks. Remote video tracks report their sinks to
 * [centralTrackStatus]; tracks made before [close] (an ended session) no longer do.
 */
class RemoteTrackFactory(private val centralTrackStatus: CentralTrackStatus) : Closeable {

    @Volatile
    private var session = 0

    fun createRemoteTrack(track: MediaStreamTrack, stream: HMSRemoteStream): HMSTrack {
        // After close the comparison fails and && short-circuits, so sinkStateChanged is never
        // called and the callback yields false.
        val createdIn = session
        return when (track) {
            is AudioTrack -> HMSRemoteAudioTrack(stream, track)
            is VideoTrack -> HMSRemoteVideoTrack(stream, track) { added, videoTrack ->
                createdIn == session && centralTrackStatus.sinkStateChanged(added, videoTrack)
            }
            else -> throw IllegalArgumentException("Unknown remote track kind=${track.kind()}")
        }
    }

    override fun close() {
        session++
    }
}
