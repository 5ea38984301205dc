/*
 * Turns track layer notifications into SDK track updates. For each track id and layer pair in the
 * notification, it looks up a remote video track in the store. It stores the track's current
 * simulcast layer and a degraded flag on that track. It emits TRACK_DEGRADED or TRACK_RESTORED
 * only when that flag changes. Unknown ids, tracks that are not remote video, and tracks with no
 * owning peer add no update, and a null tracks map returns an empty list.
 */
package live.hms.video.sdk

import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.managers.IManager
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

class TrackLayerUpdateManager(private val store: SDKStore) :
    IManager<HMSNotifications.OnTrackLayerUpdate> {

    override fun getStore(): SDKStore = store

    private val TAG = "TrackLayerUpdateManager"

    override fun manage(params: HMSNotifications.OnTrackLayerUpdate): List<SDKUpdate> {
        val updates: ArrayList<SDKUpdate> = ArrayList()
        HMSLogger.v(TAG, "OnTrackLayerUpdate params: $params")
        params.tracks?.forEach { (trackId, layer) ->
            store.getTrackById(trackId)?.let { hmsTrack ->
                (hmsTrack as? HMSRemoteVideoTrack)?.let { videoTrack ->
                    //determine degraded or restored and add to updates
                    val wasTrackDegraded: Boolean = videoTrack.isDegraded
                    // A track counts as degraded only when the subscriber is degraded and no layer
                    // is received. For example, subscriberDegraded true with any layer other than
                    // NONE leaves it not degraded.
                    val isTrackDegraded = layer.subscriberDegraded && layer.currentSimulcastLayer== HMSSimulcastLayer.NONE
                    // The layer is stored on every notification, even when the degraded flag does
                    // not change.
                    videoTrack.setCurrentLayer(layer.currentSimulcastLayer)
                    // The stored flag follows the same rule, so the next update compares like
                    // with like.
                    videoTrack.setDegraded(isTrackDegraded)
                    // For example, going from false to true gives TRACK_DEGRADED, true to false
                    // gives TRACK_RESTORED, and an unchanged flag adds nothing.
                    if( isTrackDegraded != wasTrackDegraded ){
                        val sdkUpdate =
                            if (isTrackDegraded) {
                                // If no peer owns the track, this yields null, and the change is
                                // dropped by the check below.
                                store.getPeerByTrackId(videoTrack.trackId)
                                    ?.let {
                                        SDKUpdate.Track(
                                            HMSTrackUpdate.TRACK_DEGRADED,
                                            hmsTrack,
                                            it
                                        )
                                    }

                            } else {
                                store.getPeerByTrackId(videoTrack.trackId)
                                    ?.let {
                                        SDKUpdate.Track(
                                            HMSTrackUpdate.TRACK_RESTORED,
                                            hmsTrack,
                                            it
                                        )
                                    }
                            }
                        if (sdkUpdate != null) {
                            updates.add(sdkUpdate)
                        }
                    }

                }
            }
        }
        HMSLogger.v(TAG, "Updates: $updates")
        // Only tracks whose degraded state flipped appear here, so the list is often empty.
        return updates
    }
}
