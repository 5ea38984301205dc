/*
 * Turns a server role change request into an update for the app. It looks up the suggested role in
 * the policy's roles and the requesting peer in the store, and leaves the store unchanged.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.utils.HMSLogger

class OnRoleChangeRequestManager(private val store: SDKStore) : IManager<HMSNotifications.OnRoleChangeRequest> {

    override fun getStore(): SDKStore = store

    /**
     * A request for a role the policy does not know is dropped; the token is kept for accepting it.
     */
    override fun manage(params: HMSNotifications.OnRoleChangeRequest): List<SDKUpdate> {
        // The role is looked up by its name.
        val suggestedRole = getStore().rolesMap[params.roleName]
        if (suggestedRole == null) {
            HMSLogger.e(TAG, "Role change request for unknown role ${params.roleName}")
            return listOf()
        }
        // Null when the requester is not in the store; the request is still reported with it.
        val requestedBy = getStore().getPeerById(params.requested_by)
        return listOf(SDKUpdate.HMSRoleChangeRequest(requestedBy, suggestedRole, params.token))
    }

    companion object {
        private const val TAG = "OnRoleChangeRequestManager"
    }
}
