package live.hms.video.sdk.models

import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.role.HMSRole

/**
 * Who a message is for: everyone (the default), one peer or the peers of some roles.
 */
data class HMSMessageRecipient(
    var recipientPeer: HMSPeer? = null,
    var recipientRoles: List<HMSRole> = listOf(),
    var recipientType: HMSMessageRecipientType = HMSMessageRecipientType.BROADCAST,
)
