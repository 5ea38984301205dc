package live.hms.video.media.tracks

import androidx.annotation.FloatRange
import kotlinx.coroutines.launch
import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.utils.HMSCoroutineScope
import org.webrtc.AudioTrack

class HMSRemoteAudioTrack(
    override val stream: HMSRemoteStream,
    nativeTrack: AudioTrack,
    source: String = "regular"
) : HMSAudioTrack(stream, nativeTrack, source), HMSRemoteTrack {

    /**
     * Is playback allowed for this track.
     */
    override fun isPlaybackAllowed() = isEnabled

    /**
     * Applied asynchronously, so isPlaybackAllowed() can still return the old value right after
     * this call.
     */
    override fun setPlaybackAllowed(value: Boolean) {
        HMSCoroutineScope.launch {
            super.setEnabled(value)
        }
    }

    /** Volume range for remote audio track is between 0 & 10, both inclusive.
     * The field is meant to be used for internal use only. */
    internal var volume: Double = 1.0
        private set


    /**
     * Set the audio output volume of this Audio track. [value] should be in the range of 0 & 10, both inclusive.
     */
    fun setVolume(@FloatRange(from = 0.0, to = 10.0) value: Double) {
        (nativeTrack as AudioTrack).setVolume(value)
        // Cached volume is updated only after the native track has taken the value, and is the
        // only place it changes.
        volume = value
    }

    override fun toString(): String {
        return "HMSRemoteAudioTrack{" +
                "trackId=" + trackId +
                ", isEnabled=" + isEnabled +
                '}'
    }
}
