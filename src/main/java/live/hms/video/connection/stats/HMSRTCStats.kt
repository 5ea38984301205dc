package live.hms.video.connection.stats

/**
 * Totals over the tracks of one kind (or all): bitrates in kilobits per second, round trip time
 * in seconds.
 */
data class HMSRTCStats(
    val bytesSent: Long,
    val bytesReceived: Long,
    val packetsReceived: Long,
    val packetsLost: Long,
    val bitrateSent: Double,
    val bitrateReceived: Double,
    val roundTripTime: Double,
)
