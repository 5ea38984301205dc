/*
 * Handles a peer leaving by emitting a peer-count update, then one TRACK_REMOVED per audio, video
 * and auxiliary track, then PEER_LEFT. Each track and finally the peer are removed from the store.
 * An unknown peer id only produces the count update and an error log.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

class OnPeerLeaveManager(private val store: SDKStore) : IManager<HMSNotifications.PeerLeave> {

    override fun getStore(): SDKStore = store

    override fun manage(params: HMSNotifications.PeerLeave): List<SDKUpdate> {
        val updates: ArrayList<SDKUpdate> = arrayListOf()
        // The count update is added first and even when the peer is not found.
        updates.add(
            updatePeerCount(false, getStore())
        )
        val maybeUpdate = getStore().getPeerById(params.peerId)?.let { p ->
            val peer = p as HMSRemotePeer
            peer.audioTrack?.let {
                updates.add(SDKUpdate.Track(HMSTrackUpdate.TRACK_REMOVED, it, peer))
                getStore().remove(it)
            }
            peer.videoTrack?.let {
                updates.add(SDKUpdate.Track(HMSTrackUpdate.TRACK_REMOVED, it, peer))
                getStore().remove(it)
            }
            peer.auxiliaryTracks.forEach {
                updates.add(SDKUpdate.Track(HMSTrackUpdate.TRACK_REMOVED, it, peer))
                getStore().remove(it)
            }
            // The track references are cleared after their removal updates are queued, so the
            // PEER_LEFT update carries a peer with no tracks.
            peer.audioTrack = null
            peer.videoTrack = null
            peer.auxiliaryTracks.clear()
            updates.add(SDKUpdate.Peer(HMSPeerUpdate.PEER_LEFT, peer))
            getStore().remove(peer)
        }
        // When no peer with this id is in the store, the let block never runs and maybeUpdate
        // stays null.
        if (maybeUpdate == null) {
            HMSLogger.e(TAG, "Received $params for non-existent peer, store=${getStore()}")
        }

        return updates
    }

    companion object {
        private const val TAG = "OnPeerLeaveManager"
    }
}
