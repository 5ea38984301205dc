package live.hms.video.sdk.managers

/**
 * Whether the subscribe degradation ticks run: paused while the connection is being restored.
 */
enum class DegradationRunState {
    RUNNING,
    PAUSED,
}
