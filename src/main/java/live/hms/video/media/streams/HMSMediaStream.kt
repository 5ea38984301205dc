package live.hms.video.media.streams

import live.hms.video.media.tracks.HMSTrack
import org.webrtc.MediaStream

/**
 * A native media stream and the SDK tracks made from it; the stream id is the native one.
 */
abstract class HMSMediaStream(internal val nativeStream: MediaStream) {

    val id: String = nativeStream.id

    internal val tracks: MutableList<HMSTrack> = mutableListOf()

    /**
     * Matches a native stream by its id, not by object identity.
     */
    internal fun compareNative(stream: MediaStream) = stream.id == id
}
