package live.hms.video.media.tracks

import live.hms.video.media.streams.HMSMediaStream
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

abstract class HMSVideoTrack(
    stream: HMSMediaStream,
    nativeTrack: VideoTrack,
    source: String
) : HMSTrack(stream, nativeTrack, HMSTrackType.VIDEO, source) {

    private var degraded = false

    /**
     * Whether the video is stopped for lack of bandwidth (subscribe degradation).
     */
    open fun isDegraded(): Boolean = degraded

    internal open fun setDegraded(value: Boolean) {
        degraded = value
    }

    /**
     * Property reads and writes go through the open functions, so an override of either applies
     * here too; JvmName avoids a clash with setDegraded.
     */
    internal var isDegraded: Boolean
        get() = isDegraded()
        @JvmName("updateDegraded") set(value) = setDegraded(value)

    /**
     * Frames of this track go to [sink], for example a renderer, until it is removed.
     */
    open fun addSink(sink: VideoSink) {
        (nativeTrack as VideoTrack).addSink(sink)
    }

    /**
     * Takes the same sink that was given to addSink.
     */
    open fun removeSink(sink: VideoSink) {
        (nativeTrack as VideoTrack).removeSink(sink)
    }
}
