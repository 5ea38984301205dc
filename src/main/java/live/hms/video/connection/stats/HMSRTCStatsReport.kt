/*
 * Groups the sums for all tracks, audio tracks and video tracks.
 */
package live.hms.video.connection.stats

data class HMSRTCStatsReport(
    val total: HMSRTCStats,
    val audio: HMSRTCStats,
    val video: HMSRTCStats,
)
