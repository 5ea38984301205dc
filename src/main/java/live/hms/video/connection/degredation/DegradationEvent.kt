package live.hms.video.connection.degredation

/**
 * An open degradation of one track: when it started and in how many one-second ticks it has been
 * seen degraded.
 */
data class DegradationEvent(
    val eventStartTime: Long,
    val count: Long,
)
