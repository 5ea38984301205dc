package live.hms.video.media.tracks

import live.hms.video.media.streams.HMSMediaStream
import org.webrtc.MediaStreamTrack

/**
 * An audio or video track of a peer, local or remote, over a native track; its id is the native
 * track's id.
 */
abstract class HMSTrack(
    internal open val stream: HMSMediaStream,
    internal val nativeTrack: MediaStreamTrack,
    val type: HMSTrackType,
    source: String
) {
    /**
     * Read once at construction, so it keeps the id the native track had then.
     */
    val trackId: String = nativeTrack.id()

    /**
     * "regular" for camera and microphone, "screen" for a screen share; the server may change it.
     */
    var source: String = source
        private set

    var description: String = ""
        /**
         * JvmName keeps this setter from clashing with the open setDescription function on the
         * JVM.
         */
        @JvmName("updateDescription") protected set

    var isMute: Boolean = false
        /**
         * Renamed for the same reason: the default setter name would clash with setMute.
         */
        @JvmName("updateMute") protected set

    /**
     * Whether the native track is enabled, that is sends (local) or plays (remote) its media.
     */
    val isEnabled: Boolean
        get() = nativeTrack.enabled()

    /**
     * Writes straight to the native track; isEnabled reads it back, so no separate field can
     * drift.
     */
    protected fun setEnabled(value: Boolean) {
        nativeTrack.setEnabled(value)
    }

    internal fun setSource(value: String) {
        source = value
    }

    open fun setDescription(value: String) {
        description = value
    }

    open fun setMute(value: Boolean) {
        isMute = value
    }
}
