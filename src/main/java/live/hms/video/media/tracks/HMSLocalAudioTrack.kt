/*
 * Wraps a WebRTC audio track as a local track of a stream. It registers itself with the stream on
 * creation, then applies the configured volume and initial mute state. A settings change keeps the
 * codec fixed, pushes a new max bitrate to the sender when a transceiver is attached, and updates
 * the volume. Mute and description changes are reported through the signal, and mute changes also
 * go to a local update callback.
 */
package live.hms.video.media.tracks

import kotlinx.coroutines.launch
import live.hms.video.error.ErrorFactory
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.streams.HMSLocalStream
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSCoroutineScope
import org.webrtc.AudioTrack
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver

class HMSLocalAudioTrack internal constructor(
    internal override val stream: HMSLocalStream,
    nativeTrack: AudioTrack,
    settings: HMSAudioTrackSettings,
    source: String
) : HMSAudioTrack(stream, nativeTrack, source), HMSLocalTrack {

    var settings: HMSAudioTrackSettings = settings
        private set
    internal var signal: ISignal? = null
    internal var transceiver: RtpTransceiver? = null

    internal var sendLocalUpdate: ((track: HMSLocalTrack) -> Unit)? = null

    /**
     * Set volume of a track
     */
    var volume: Double = settings.volume
        set(value) {
            (nativeTrack as AudioTrack).setVolume(value)
            field = value
        }

    /**
     * The track is added to the stream before any initial mute, so the stream already lists it
     * when the asynchronous mute update runs.
     */
    init {
        stream.tracks.add(this)

        nativeTrack.setVolume(settings.volume)
        if (settings.initialState == HMSTrackSettings.InitState.MUTED) {
            setMute(true)
        }
    }

    /**
     * Throws if the codec differs. Without a transceiver, the new bitrate is only stored in
     * settings.
     */
    suspend fun setSettings(newSettings: HMSAudioTrackSettings) {
        if (this.settings.codec != newSettings.codec) {
            /**
             * Codec change is not permitted
             */
            throw ErrorFactory.TracksErrors.CodecChangeNotPermitted(
                ErrorFactory.Action.TRACK,
                "Cannot change from ${this.settings.codec} to ${newSettings.codec} for $this"
            )
        }

        if (transceiver != null) {
            val currentMaxRate = this.settings.maxBitrate
            if (newSettings.maxBitrate != currentMaxRate) {
                val encoding = RtpParameters.Encoding(null, true, null).apply {
                    bitratePriority = 2.0
                    // maxBitrate is multiplied by 1000, so 32 becomes 32000 bits per second.
                    maxBitrateBps = newSettings.maxBitrate * 1000
                }
                // Replaces every existing encoding with the single new one, then writes the
                // changed parameters back to the sender.
                transceiver!!.sender.parameters.apply {
                    encodings.clear()
                    encodings.add(encoding)
                    transceiver!!.sender.setParameters(this)
                }
            }
        }
        // Goes through the volume setter so the native track volume changes too.
        volume = newSettings.volume
        this.settings = newSettings
    }

    override fun setDescription(value: String) {
        description = value
        signal?.trackUpdate(listOf(HMSNotifications.Track.from(this)))
    }

    /**
     * isMute changes at once, while enabling and notifications follow later on a coroutine.
     * Repeating the current value returns early and sends nothing.
     */
    override fun setMute(value: Boolean) {
        if (isMute == value) {
            return
        }
        isMute = value

        HMSCoroutineScope.launch {
            setEnabled(!value)
            signal?.trackUpdate(listOf(HMSNotifications.Track.from(this@HMSLocalAudioTrack)))
            sendLocalUpdate?.invoke(this@HMSLocalAudioTrack)
        }
    }

    override fun toString(): String {
        return "HMSLocalAudioTrack{" +
            "trackId=" + trackId +
            ", isEnabled=" + isEnabled +
            ", settings=" + settings +
            '}'
    }
}
