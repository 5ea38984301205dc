package live.hms.video.media.settings

import androidx.annotation.FloatRange
import androidx.annotation.IntRange

import live.hms.video.events.IAnalyticsPropertiesProvider
import live.hms.video.media.codec.HMSAudioCodec

/**
 * Immutable audio settings, created only through Builder because the constructor is private.
 */
class HMSAudioTrackSettings private constructor(
    val volume: Double,
    val maxBitrate: Int,
    val codec: HMSAudioCodec,
    val useHardwareAcousticEchoCanceler: Boolean,
    val initialState: HMSTrackSettings.InitState = HMSTrackSettings.InitState.UNMUTED,
) : IAnalyticsPropertiesProvider {


    /**
     * Reports bitrate and codec only; the codec goes in as the enum value itself, not a string.
     */
    override fun toAnalyticsProperties(): HashMap<String, Any> {
        return hashMapOf("audio_bitrate" to maxBitrate, "audio_codec" to codec)
    }

    /**
     * Returns a new Builder seeded with this instance's volume, bitrate, codec, echo-canceler
     * flag and initial state, so one field can be changed without restating the others.
     */
    fun builder(): Builder {
        return Builder()
            .volume(volume)
            .maxBitrate(maxBitrate)
            .codec(codec)
            .setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler)
            .initialState(initialState)
    }

    /**
     * Defaults give full volume, 32000 bps, OPUS, hardware echo cancellation on and an unmuted
     * start.
     */
    class Builder {
        private var volume: Double = 1.0
        private var maxBitRate: Int = 32000
        private var codec: HMSAudioCodec = HMSAudioCodec.OPUS
        private var useHardwareAcousticEchoCanceler: Boolean = true
        private var initialState: HMSTrackSettings.InitState =
            HMSTrackSettings.InitState.UNMUTED

        /**
         * @volume Volume of audio between 0.0-1.0. Defaults to 1 (full volume).
         */
        fun volume(@FloatRange(from = 0.0, to = 1.0) volume: Double) =
            apply { this.volume = volume }

        /**
         * @maxBitRate in bits per second. Defaults to 32kbps.
         */
        fun maxBitrate(@IntRange(from = 1) maxBitRate: Int) = apply { this.maxBitRate = maxBitRate }

        /**
         * @codec to use. Defaults to [HMSAudioCodec.OPUS]
         */
        fun codec(codec: HMSAudioCodec) = apply { this.codec = codec }

        /**
         * Sets whether the audio track starts muted or unmuted; defaults to UNMUTED.
         */
        fun initialState(initialState: HMSTrackSettings.InitState) = apply { this.initialState = initialState }

        /**
         * Defaults to true, so the hardware echo canceler is requested unless this is called with
         * false.
         */
        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean) = apply { this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler }

        /**
         * Does no checks, so the annotated ranges on volume and bitrate are lint hints only and
         * are not enforced here.
         */
        fun build(): HMSAudioTrackSettings =
            HMSAudioTrackSettings(volume, maxBitRate, codec, useHardwareAcousticEchoCanceler, initialState)
    }
}
