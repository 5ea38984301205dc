package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

/**
 * Brings the store in line with a full peer list ("room-state", or "peer-list" after a
 * reconnect): peers and tracks missing from the list leave, new ones join, known ones are updated.
 */
class ReconnectPeerListManager(
    private val store: SDKStore,
    private val onTrackAddManager: OnTrackAddManager,
    private val onTrackRemoveManager: OnTrackRemoveManager,
    private val onPeerJoinManager: OnPeerJoinManager,
    private val onPeerLeaveManager: OnPeerLeaveManager,
    private val onTrackUpdateManager: OnTrackUpdateManager,
    private val onPeerUpdateManager: OnPeerUpdateManager,
) : IManager<HMSNotifications.PeerList> {

    override fun getStore(): SDKStore = store

    override fun manage(params: HMSNotifications.PeerList): List<SDKUpdate> {
        val updates = ArrayList<SDKUpdate>()
        // Room updates come first in the list, ahead of every peer and track change.
        updates.addAll(UseCaseUpdateHmsRoom().updateHmsRoom(params.room, getStore()))

        // Without a peer map nothing is known to have left, so no one is removed.
        getStore().getRemotePeers()
            .filter { params.contains(it.peerID) == false }
            .forEach { peer ->
                val leave = HMSNotifications.PeerLeave(
                    peer.peerID,
                    peer.hmsRole.name,
                    HMSNotifications.PeerInfo(peer.name, peer.metadata, null)
                )
                // The leave is built from the stored peer, so it goes through OnPeerLeaveManager
                // the same way a server leave would.
                updates.addAll(onPeerLeaveManager.manage(leave))
            }

        params.peers.forEach { peer ->
            val storedPeer = getStore().getPeerById(peer.peerId)
            if (storedPeer == null) {
                updates.addAll(onPeerJoinManager.manage(peer.toPeerJoin()))
                // Each track goes through the same pairing as a live track add, so a track whose
                // media already came is given to the new peer here.
                peer.tracks.forEach { updates.addAll(onTrackAddManager.manage(it, peer.peerId)) }
                return@forEach
            }
            // A known peer, local included, is refreshed before its tracks are compared with the
            // list.
            updates.addAll(onPeerUpdateManager.manage(peer))

            // Tracks of a known peer that the list no longer has have ended.
            if (!storedPeer.isLocal) {
                // Only tracks already given to the peer are checked; stored metadata without media
                // is not removed here.
                val tracks = listOfNotNull(storedPeer.audioTrack, storedPeer.videoTrack) +
                    storedPeer.auxiliaryTracks
                tracks.filter { !peer.containsTrack(it.trackId) }
                    .forEach { updates.addAll(onTrackRemoveManager.manage(it)) }
            }

            // Removals above come before these adds and updates for the same peer.
            peer.tracks.forEach { track ->
                if (getStore().getTrackDataById(track.trackId) == null) {
                    // Unknown metadata means a new track; known metadata is sent as a one-track
                    // update so a mute or description change is reported.
                    updates.addAll(onTrackAddManager.manage(track, peer.peerId))
                } else {
                    val metadata = HMSNotifications.TrackMetadata(
                        hashMapOf(track.trackId to track),
                        HMSNotifications.TrackMetadataPeer(peer.peerId, peer.info)
                    )
                    updates.addAll(onTrackUpdateManager.manage(metadata))
                }
            }
        }
        // The peer count is reported once, after all peer and track changes.
        updates.add(updatePeerCount(true, getStore()))
        return updates
    }
}
