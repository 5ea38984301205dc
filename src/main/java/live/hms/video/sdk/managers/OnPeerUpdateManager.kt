package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.role.PermissionsParams

class OnPeerUpdateManager(private val store: SDKStore) : IManager<HMSNotifications.Peer> {

    override fun getStore(): SDKStore = store

    /**
     * A peer not in the store has joined: it is added (its tracks follow as "on-track-add").
     * Otherwise its new name, metadata and role are applied, one update for each that changed. The
     * local peer's role comes with the policy (OnPolicyChangeManager), so it is not changed here.
     */
    override fun manage(params: HMSNotifications.Peer): List<SDKUpdate> {
        val peer = getStore().getPeerById(params.peerId)
        if (peer == null) {
            // Adds the peer built from the notification, so the count that follows includes it.
            val joined = getStore().add(params.toPeerJoin())
            return listOf(
                SDKUpdate.Peer(HMSPeerUpdate.PEER_JOINED, joined),
                updatePeerCount(true, getStore())
            )
        }
        // Updates keep a fixed order of name, metadata, then role; the list is empty when nothing
        // changed.
        val updates = ArrayList<SDKUpdate>()
        if (peer.name != params.info.userName) {
            peer.setName(params.info.userName)
            updates.add(SDKUpdate.Peer(HMSPeerUpdate.NAME_CHANGED, peer))
        }
        // Missing metadata is compared as an empty string, so a change between null and empty
        // never fires.
        val metadata = params.info.metadata ?: ""
        if (peer.metadata != metadata) {
            peer.setMetadata(metadata)
            updates.add(SDKUpdate.Peer(HMSPeerUpdate.METADATA_CHANGED, peer))
        }
        // Roles are compared by name only, so new permissions under the same name are not applied.
        if (!peer.isLocal && peer.hmsRole.name != params.role) {
            // A role missing from the policy is kept by name only, as for a joining peer.
            peer.hmsRole = getStore().rolesMap[params.role]
                ?: HMSRole(name = params.role, permissions = PermissionsParams())
            updates.add(SDKUpdate.Peer(HMSPeerUpdate.ROLE_CHANGED, peer))
        }
        return updates
    }
}
