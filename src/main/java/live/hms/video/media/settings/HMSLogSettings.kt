package live.hms.video.media.settings

import live.hms.video.utils.HMSLogger

/**
 * [level] is the least severe level logged. With [isLogStorageEnabled] the log is also written to
 * files in the app's storage, whose directory is kept under [maxDirSizeInBytes] by deleting the
 * oldest files.
 */
data class HMSLogSettings(
    val level: HMSLogger.LogLevel = HMSLogger.LogLevel.ERROR,
    val isLogStorageEnabled: Boolean = false,
    val maxDirSizeInBytes: Long = 1_000_000L
)
