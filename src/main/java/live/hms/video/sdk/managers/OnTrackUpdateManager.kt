/*
 * Turns a track-metadata notification into track updates for one peer. For each listed track, it
 * stores the new metadata and reads the track's mute state and description before and after
 * applying the data to the media track. Each difference becomes an update. The updates are
 * returned in one list, in the notification's order.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

class OnTrackUpdateManager(private val store: SDKStore) : IManager<HMSNotifications.TrackMetadata> {

    override fun getStore(): SDKStore = store

    /**
     * Stores the new metadata and applies it to the media track, reporting a mute change and a
     * description change. Tracks whose media has not arrived yet only get their metadata updated.
     */
    override fun manage(params: HMSNotifications.TrackMetadata): List<SDKUpdate> {
        val peerId = params.peer.peerId
        val updates = ArrayList<SDKUpdate>()
        params.tracks.forEach { data ->
            if (!getStore().updateTrackMetaData(peerId, data)) {
                HMSLogger.w(TAG, "Update for unknown track ${data.trackId}")
                return@forEach
            }
            val track = getStore().getTrackById(data.trackId) ?: return@forEach
            val peer = getStore().getPeerById(peerId) ?: return@forEach
            // These are captured before updateRTCTrack applies the new data, so the comparisons
            // below are made against the prior state.
            val wasMute = track.isMute
            val oldDescription = track.description
            getStore().updateRTCTrack(data)
            // For example, a track that was muted and arrives with isMute false gives one
            // TRACK_UNMUTED. If its description changed too, a second update follows, with the
            // mute update first.
            if (wasMute != data.isMute) {
                val type = if (data.isMute) HMSTrackUpdate.TRACK_MUTED else HMSTrackUpdate.TRACK_UNMUTED
                updates.add(SDKUpdate.Track(type, track, peer))
            }
            if (oldDescription != data.description) {
                updates.add(SDKUpdate.Track(HMSTrackUpdate.TRACK_DESCRIPTION_CHANGED, track, peer))
            }
        }
        return updates
    }

    companion object {
        private const val TAG = "OnTrackUpdateManager"
    }
}
