/*
 * Computes the next degradation state from the previous one and the latest totals, keeping a count
 * of free video slots. A track change that has not yet been processed moves that count by one.
 * Otherwise, the visible video count is passed to videoTrackDegrader and the count is reset. The
 * returned state keeps the processed track id, so the same change is never applied twice.
 */
package live.hms.video.connection.degredation

import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.sdk.managers.TrackDegradationManager
import live.hms.video.utils.HMSLogger

internal suspend fun TrackDegradation.getCurrentDegradedInfo(
    state: TrackDegradationManager.CurrentDegradedInfo,
    current: TrackDegradationManager.TotalDegradationInfo,
): TrackDegradationManager.CurrentDegradedInfo {

    var newNumSlots = state.slotDelta

    HMSLogger.d(
        TAG,
        "Current Slots ${newNumSlots}, is trackDegraded: ${current.latestTrackInfo?.track?.isDegraded}",
    )

    var applied = false
    current.latestTrackInfo?.let { trackInfo ->
        if (state.lastProcessedTrackId == null || state.lastProcessedTrackId != trackInfo.id) {
            applied = true
            if (trackInfo.added) {
                HMSLogger.d(TAG, "Track was added")
                // For example, slotDelta 2 and an undegraded added track leave 1 slot; with
                // slotDelta 0 and some track already degraded, the new track is degraded instead.
                if ((state.slotDelta > 0 && !trackInfo.track.isDegraded) || noTracksDegraded(current.videosToDisplay)) {
                    newNumSlots -= 1
                    trackInfo.track.expectedLayer = HMSSimulcastLayer.HIGH // reset simulcast layer
                } else {
                    HMSLogger.d(
                        TAG,
                        "CTS not turning on the video",
                    )
                    fireDegradeUpdateForTrack(trackInfo.track, store)
                }
            } else {
                // only increase the number of slots if we have not additionally degraded this
                if (trackInfo.track.isDegraded || trackInfo.track.isMute) {
                    HMSLogger.d(
                        TAG,
                        "Track was not removed because it was already degraded etc.",
                    )
                } else {
                    // A muted or already degraded track held no slot, so only other tracks free
                    // one on removal.
                    newNumSlots += 1
                    HMSLogger.d(TAG, "Track was removed")
                }
            }
        }
    }

    if (!applied) {
        HMSLogger.d(
            TAG,
            "Only applying degradation ${current.videosToDisplay.numVideosToDisplay} < ${current.videosToDisplay.maxVideosToDisplay}",
        )
        videoTrackDegrader.setVideoCount(current.videosToDisplay.numVideosToDisplay)
        newNumSlots = if (noTracksDegraded(current.videosToDisplay)) 1000 else 0
    }

    HMSLogger.d(TAG, "Complete")
    return TrackDegradationManager.CurrentDegradedInfo(current, current.latestTrackInfo?.id, newNumSlots)
}
