package live.hms.video.sdk.managers

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

/**
 * A remote media track ended: it leaves the store and its peer.
 */
class OnTrackRemoveManager(private val store: SDKStore) : IManager<HMSTrack> {

    override fun getStore(): SDKStore = store

    override fun manage(params: HMSTrack): List<SDKUpdate> {
        // The owner is looked up before the track is removed, which drops the track-to-peer link.
        val peer = getStore().getPeerByTrackId(params.trackId) as? HMSRemotePeer
        getStore().remove(params)
        // The metadata goes too, so a later track with the same id starts a fresh pairing in
        // OnTrackAddManager.
        getStore().removeTrackData(params.trackId)
        // Without a remote owner the track still leaves the store, but no update is reported.
        if (peer == null) return listOf()

        when {
            // A track that is neither main track is taken out of the auxiliary list; removing one
            // not there does nothing.
            peer.audioTrack == params -> peer.audioTrack = null
            peer.videoTrack == params -> peer.videoTrack = null
            else -> peer.auxiliaryTracks.remove(params)
        }
        return listOf(SDKUpdate.Track(HMSTrackUpdate.TRACK_REMOVED, params, peer))
    }
}
