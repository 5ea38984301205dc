package live.hms.video.connection.stats

/**
 * Round trip time in seconds, bytes sent so far, and bitrate in kilobits per second.
 */
data class HMSLocalAudioStats(
    val roundTripTime: Double?,
    val bytesSent: Long?,
    val bitrate: Double?,
) : HMSStats.HMSLocalStats()
