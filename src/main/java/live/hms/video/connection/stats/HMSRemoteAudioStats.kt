package live.hms.video.connection.stats

/**
 * Jitter in seconds, bytes and packets received so far, and bitrate in kilobits per second.
 */
data class HMSRemoteAudioStats(
    val jitter: Double?,
    val bytesReceived: Long?,
    val bitrate: Double?,
    val packetsReceived: Long?,
    val packetsLost: Long?,
) : HMSStats.HMSRemoteStats()
