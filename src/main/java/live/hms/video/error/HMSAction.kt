package live.hms.video.error

/**
 * Operations that a pending transport callback or a plugin and audio-output error belongs to.
 */
enum class HMSAction {
    Publish,
    Unpublish,
    RestartIce,
    AUDIO_OUTPUT,
    PLUGIN
}
