package live.hms.video.sdk.models.enums

/**
 * The phase a connect is retried in; [currentState] is the name reported in analytics.
 */
enum class RetrySchedulerState(val currentState: String) {
    /**
     * Analytics reports this string, not the entry name, so renaming an entry keeps it.
     */
    PREVIEW("preview"),
    JOINED("joined")
}
