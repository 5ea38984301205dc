package live.hms.video.media.settings

/**
 * Ready-made video settings.
 */
object DefaultVideoSettings {
    /**
     * 320x240 with the builder's other defaults.
     */
    val QVGA: HMSVideoTrackSettings = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(320, 240))
        .build()
}
