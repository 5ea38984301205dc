package live.hms.video.connection.degredation

import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate

/**
 * Degrades remote videos as the allowed count drops below the total seen when degradation
 * started. Unmuted remote videos are ranked by the time they were added, and the most recently
 * added ones are degraded first.
 */
internal class SubscribeVideoTrackDegrader(
    private val store: SDKStore,
    private val fireUpdate: (List<SDKUpdate>) -> Unit,
    centralTrackStatus: CentralTrackStatus,
    private val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator,
) : TrackDegrader(store), IVideoTrackDegrader {

    /**
     * Zero until getTotalVideos is called, which degrades nothing: 0 - count is negative and
     * clamps to 0.
     */
    private var totalVideos = 0

    override suspend fun getTotalVideos(): Int = playableVideos().size.also { totalVideos = it }

    /**
     * count is out of the total given by getTotalVideos: the difference is how many videos to
     * degrade, so videos added since then play until the count drops.
     */
    override suspend fun setVideoCount(count: Int) {
        val now = System.currentTimeMillis()
        val videos = playableVideos()
        // For example, total 5 and count 3 with 6 videos now: 2 are degraded, so firstDegraded is
        // 4 and the last two added are degraded.
        val firstDegraded = videos.size - (totalVideos - count).coerceIn(0, videos.size)
        val updates = videos.mapIndexedNotNull { index, track ->
            val degrade = index >= firstDegraded
            // Reported on every call, once a tick, so the analytics count the seconds degraded.
            subscribeDegradationAnalyticsGenerator.event(now, degrade, track.trackId)
            // Null when a track is already in the wanted state, so only real changes are fired.
            changeTrackAndGetUpdate(degrade, track)
        }
        if (updates.isNotEmpty()) {
            fireUpdate(updates)
        }
    }

    private fun playableVideos(): List<HMSRemoteVideoTrack> {
        val videos = mutableListOf<Pair<HMSRemoteVideoTrack, Long>>()
        store.forEachTrackWithTime { track, addedAt ->
            if (track is HMSRemoteVideoTrack && !track.isMute) {
                videos.add(track to addedAt)
            }
        }
        // Oldest first, so the most recently added videos come last and are degraded first.
        return videos.sortedBy { it.second }.map { it.first }
    }
}
