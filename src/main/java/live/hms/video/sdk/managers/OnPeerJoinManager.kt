/*
 * Adds the joining peer to the store and reports PEER_JOINED for the stored peer, followed by a
 * peer-count update taken after the add.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate

class OnPeerJoinManager(private val store: SDKStore) : IManager<HMSNotifications.PeerJoin> {

    override fun getStore(): SDKStore = store

    override fun manage(params: HMSNotifications.PeerJoin): List<SDKUpdate> {
        val peer = getStore().add(params)
        return listOf(SDKUpdate.Peer(HMSPeerUpdate.PEER_JOINED, peer),
            updatePeerCount(true, getStore()))
    }
}
