package live.hms.video.media.settings

import live.hms.video.error.ErrorFactory
import live.hms.video.events.IAnalyticsPropertiesProvider

/**
 * Audio and video settings used when creating local tracks.
 */
class HMSTrackSettings private constructor(
    val videoSettings: HMSVideoTrackSettings?,
    val audioSettings: HMSAudioTrackSettings?,
    val simulcast: Boolean,
) : IAnalyticsPropertiesProvider {

    /**
     * Shared by the audio and video settings to pick whether a new track starts muted.
     */
    enum class InitState {
        /** Track starts muted */
        MUTED,

        /** Track starts unmuted */
        UNMUTED
    }

    /**
     * Merges the per-track properties into one map. The enabled flags are always present, even
     * when a track is absent.
     */
    override fun toAnalyticsProperties(): HashMap<String, Any> {
        val properties = hashMapOf<String, Any>("audio_enabled" to (audioSettings != null),
            "video_enabled" to (videoSettings != null))

        // Audio keys are written before video keys. The two key sets do not overlap, so the order
        // does not matter.
        audioSettings?.let { properties.putAll(it.toAnalyticsProperties()) }
        videoSettings?.let { properties.putAll(it.toAnalyticsProperties()) }

        return properties
    }

    /**
     * Use [Builder] to build an instance of this.
     */
    class Builder {
        /**
         * Both tracks are on by default, so build() succeeds unless the caller clears them.
         */
        private var video: HMSVideoTrackSettings? = DefaultVideoSettings.QVGA
        /**
         * Built once per Builder, so every HMSTrackSettings built from it shares this instance
         * unless audio() replaces it.
         */
        private var audio: HMSAudioTrackSettings? = HMSAudioTrackSettings.Builder().build()
        private var simulcast: Boolean = false

        /**
         * @video settings for the video track, `null` for no video. Default is [DefaultVideoSettings.QVGA]
         */
        fun video(video: HMSVideoTrackSettings?) = apply { this.video = video }

        /**
         * @enabled whether simulcast is enabled. Requires video settings to be present.
         */
        fun simulcast(enabled: Boolean) = apply { this.simulcast = enabled }

        /**
         * @audio settings for the audio track, `null` for no audio. Default is `HMSAudioTrackSettings.Builder().build()`
         */
        fun audio(audio: HMSAudioTrackSettings?) = apply { this.audio = audio }

        /**
         * @return An instance of [HMSTrackSettings] built as per the supplied configuration.
         * @throws [ErrorFactory.TracksErrors.NothingToReturn] If both [video] & [audio] settings are set to `null`.
         * @throws [ErrorFactory.TracksErrors.InvalidVideoSettings] If [simulcast] is enabled while [video] is `null`.
         */
        fun build(): HMSTrackSettings {
            // A settings object with neither track would create nothing, so it is rejected.
            if (video == null && audio == null)
                throw ErrorFactory.TracksErrors.NothingToReturn(ErrorFactory.Action.TRACK)
            // Simulcast needs a video track to split into layers. With audio only and simulcast
            // on, build() throws.
            if (video == null && simulcast)
                throw ErrorFactory.TracksErrors.InvalidVideoSettings(ErrorFactory.Action.TRACK)

            // Audio may still be null here when video is present.
            return HMSTrackSettings(video, audio, simulcast)
        }
    }
}
