package live.hms.video.connection.stats.quality

/**
 * Receives the local peer's network quality with every stats sample while in a room.
 */
interface HMSNetworkObserver {
    /**
     * A quality of -1 means that neither loss nor round trip was measurable.
     */
    fun onNetworkQuality(quality: HMSNetworkQuality)
}
