/*
 * Holds one reading of sent local video metrics, typed as an HMSStats.HMSLocalStats.
 */
package live.hms.video.connection.stats

import live.hms.video.connection.degredation.QualityLimitationReasons
import live.hms.video.media.settings.HMSVideoResolution

/**
 * Every metric may be null except qualityLimitationReason, so readers must handle absent values.
 */
data class HMSLocalVideoStats(
    val roundTripTime: Double?,
    val bytesSent: Long?,
    val bitrate: Double?,
    val resolution: HMSVideoResolution?,
    val frameRate: Double?,
    val qualityLimitationReason: QualityLimitationReasons
) : HMSStats.HMSLocalStats()
