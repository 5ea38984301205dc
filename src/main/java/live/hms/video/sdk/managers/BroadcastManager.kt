/*
 * Turns a broadcast notification into exactly one SDKUpdate.Broadcast whose HMSMessage carries the
 * text, type, server timestamp and sender. The sender and any recipient roles are looked up in the
 * shared SDKStore. The recipient starts as a default HMSMessageRecipient and is narrowed to the
 * local peer for private broadcasts or to roles when role names are given.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSMessageRecipient
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.role.HMSRole

class BroadcastManager(private val store: SDKStore) : IManager<HMSNotifications.OnBroadcast> {

    override fun getStore(): SDKStore = store

    override fun manage(params: HMSNotifications.OnBroadcast): List<SDKUpdate> {
        val updateList: ArrayList<SDKUpdate> = ArrayList()
        val sender = getStore().getPeerById(params.peer?.peerId)
        var hmsMessageRecipient = HMSMessageRecipient()
        if (params.`private`) {
            hmsMessageRecipient.recipientType = HMSMessageRecipientType.PEER
            hmsMessageRecipient.recipientPeer = getStore().localPeer
        }
        // This check runs after the private branch, so when both apply the type ends as ROLES
        // while recipientPeer still holds the local peer.
        if (params.roleNames != null) {
            val hmsRoleList = arrayListOf<HMSRole>()
            params.roleNames.forEach {
                // Names with no matching role in the store are skipped, so the role list can be
                // shorter than roleNames or empty.
                val role = getHMSRoleFromRoleName(it) ?: return@forEach
                hmsRoleList.add(role)
            }
            hmsMessageRecipient.recipientType = HMSMessageRecipientType.ROLES
            hmsMessageRecipient.recipientRoles = hmsRoleList
        }
        updateList.add(
            SDKUpdate.Broadcast(
                hmsMessage = HMSMessage(
                    message = params.info.message,
                    type = params.info.type,
                    recipient = hmsMessageRecipient,
                    serverReceiveTime = params.timestamp,
                    sender = sender
                )
            )
        )
        return updateList
    }

    /**
     * Scans the store's roles linearly and returns the first role with this exact name, or null
     * when none matches.
     */
    fun getHMSRoleFromRoleName(name: String): HMSRole? {
        val roles = getStore().rolesMap.values.toList()
        return roles.find { it.name == name }
    }

    companion object {
        private const val TAG = "BroadcastManager"
    }
}
