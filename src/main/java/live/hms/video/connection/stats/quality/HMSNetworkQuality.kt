package live.hms.video.connection.stats.quality

/**
 * downlinkQuality runs from 0 (very poor) to 5 (very good); -1 means it could not be measured.
 */
data class HMSNetworkQuality(val downlinkQuality: Int)
