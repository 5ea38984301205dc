package live.hms.video.events

/**
 * Where subscribe degradation episodes are reported; times are epoch milliseconds.
 */
interface IDegradationAnalytics {
    /**
     * A track stopped being degraded: it recovered, or was hidden (removed, or the call ended).
     */
    fun restoration(
        eventTime: Long,
        trackId: String,
        eventStartTime: Long,
        durationMillis: Long,
        hidden: Boolean,
    )

    fun flush()
}
