package live.hms.video.sdk.managers

import live.hms.video.connection.stats.quality.HMSNetworkQuality
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate

class OnPeerNetworkUpdateManager(private val store: SDKStore) : IManager<HMSNotifications.PeerNetworkInfoList> {

    override fun getStore(): SDKStore = store

    /**
     * Sets each known peer's downlink quality; a missing score is -1, as in preview. Peers not in
     * the store are skipped.
     */
    override fun manage(params: HMSNotifications.PeerNetworkInfoList): List<SDKUpdate> {
        // One update for each known peer, in input order; unknown peers give nothing.
        return params.peerNetworkInfoList.mapNotNull { info ->
            getStore().getPeerById(info.peerId)?.let { peer ->
                peer.setNetworkQuality(HMSNetworkQuality(info.downlinkScore ?: -1))
                SDKUpdate.Peer(HMSPeerUpdate.NETWORK_QUALITY_UPDATED, peer)
            }
        }
    }
}
