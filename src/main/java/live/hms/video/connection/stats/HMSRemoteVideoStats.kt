package live.hms.video.connection.stats

import live.hms.video.media.settings.HMSVideoResolution

/**
 * As [HMSRemoteAudioStats], plus the size and rate of the frames received.
 */
data class HMSRemoteVideoStats(
    val jitter: Double?,
    val bytesReceived: Long?,
    val bitrate: Double?,
    val packetsReceived: Long?,
    val packetsLost: Long?,
    val resolution: HMSVideoResolution?,
    val framesPerSecond: Double?,
) : HMSStats.HMSRemoteStats()
