/*
 * Applies a role policy notification. It updates the analytics template id and emits ROLE_CHANGED
 * for the local peer when its role name changes. It then replaces the stored role and roles map,
 * reassigns the local peer's role and stores the new role's subscribe degradation settings. The
 * comparison must read the old role before the store is overwritten.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.OfflineAnalyticsPeerInfo
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.role.SubscribeDegradationParams

class OnPolicyChangeManager(
    private val store: SDKStore,
    private val offlineAnalyticsPeerInfo: OfflineAnalyticsPeerInfo
) : IManager<HMSNotifications.PolicyChange> {

    override fun getStore(): SDKStore = store

    override fun manage(params: HMSNotifications.PolicyChange): List<SDKUpdate> {
        val updates = ArrayList<SDKUpdate>()

        offlineAnalyticsPeerInfo.updateTemplateId(params.templateId)

        // While the store's roles map is still empty, no ROLE_CHANGED is emitted.
        if(store.rolesMap.isNotEmpty()) {
            val prevRole = getStore().role
            val localPeerRoleName =  params.roleName
            val newRole = params.rolesMap[localPeerRoleName]

            // For example, a previous role "host" and a new role "guest" differ, so one
            // ROLE_CHANGED update is added.
            if(newRole?.name != prevRole?.name) {
                getStore().localPeer?.let {
                    // When roleName has no entry in params.rolesMap but the names differ, newRole
                    // is null and the !! throws.
                    it.hmsRole = newRole!!
                    val roleChanged = SDKUpdate.Peer(HMSPeerUpdate.ROLE_CHANGED, it)
                    updates.add(roleChanged)
                }
            }
        }

        getStore().role = params.rolesMap[params.roleName]
        getStore().rolesMap = params.rolesMap

        val localPeerRole = getStore().role
        // The role is assigned only when it is non-null, so a missing role leaves the local peer's
        // current hmsRole in place.
        localPeerRole?.let{role -> getStore().localPeer?.let {it.hmsRole = role }}

        // This is null when the role or its subscribeParams is null.
        getStore().subscribeDegradationParams = getSubscribeDegradationParam(params, getStore().role)
        return updates
    }

    private fun getSubscribeDegradationParam(
        params: HMSNotifications.PolicyChange,
        localPeerRole: HMSRole?,
    ): SubscribeDegradationParams? {
        return localPeerRole?.subscribeParams?.subscribeDegradationParam
    }

    companion object {
        const val TAG = "OnPolicyChangeManager"
    }
}
