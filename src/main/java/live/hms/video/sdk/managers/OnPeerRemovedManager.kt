package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

/**
 * The server removed the local peer, or ended the room; the delegate reports it and leaves.
 */
class OnPeerRemovedManager(private val store: SDKStore) : IManager<HMSNotifications.PeerRemoved> {

    override fun getStore(): SDKStore = store

    override fun manage(params: HMSNotifications.PeerRemoved): List<SDKUpdate> {
        // The remover is null when the server itself asked, or the peer is not in the store.
        val removedBy = getStore().getPeerById(params.requestedByPeerId)
        // The reason and roomWasEnded pass through unchanged; nothing is removed from the store
        // here.
        return listOf(SDKUpdate.HMSPeerRemoved(params.reason, removedBy, params.roomWasEnded))
    }
}
