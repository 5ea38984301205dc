package live.hms.video.connection.stats

/**
 * Per-track stats given to [HMSStatsObserver]: local ones describe what this device sends, remote
 * ones what it receives.
 */
sealed class HMSStats {
    /**
     * Local stats classes extend this one, and remote ones extend HMSRemoteStats.
     */
    abstract class HMSLocalStats : HMSStats()
    abstract class HMSRemoteStats : HMSStats()
}
