/*
 * Builds the full update list for an initial peer-list notification. The room update comes first,
 * then each peer's join followed by that peer's track additions, then a final peer-count update.
 * Join and track handling are delegated to the injected managers, which work on the same store.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.utils.HMSLogger

class InitialPeerListManager(private val store: SDKStore, private val onTrackAddManager: OnTrackAddManager, private val onPeerJoinManager: OnPeerJoinManager) : IManager<HMSNotifications.PeerList> {
    private val TAG = InitialPeerListManager::class.java.simpleName
    override fun getStore(): SDKStore = store

    override fun manage(params: HMSNotifications.PeerList): List<SDKUpdate> {
        // A set, so identical updates from room, join and track handling collapse; the returned
        // list keeps the order of first insertion.
        val updates: MutableSet<SDKUpdate> = LinkedHashSet()
        HMSLogger.d(TAG, "session id : " + params.room?.sessionId)
        HMSLogger.d(TAG, "room id : " + params.room?.roomId)
        updates.addAll(
            UseCaseUpdateHmsRoom().updateHmsRoom(params.room, getStore())
        )

        // The join is handled before the peer's tracks, so the peer is already in the store when
        // its tracks are handed over with its peerId.
        params.peers.forEach { peerNotification ->
            updates.addAll(onPeerJoinManager.manage(peerNotification.toPeerJoin()))

            peerNotification.tracks.forEach { track ->
                updates.addAll(onTrackAddManager.manage(track, peerNotification.peerId))
            }
        }
        // The count is taken after every peer has been added, so it reflects the whole list.
        updates.add(
            updatePeerCount(true,
                getStore()
            )
        )
        return updates.toList()
    }
}
