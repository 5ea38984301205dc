package live.hms.video.sdk.models

import live.hms.video.sdk.models.role.HMSRole

/**
 * A request to this peer to take [suggestedRole]; pass it to acceptChangeRole to accept. The token
 * identifies the request to the server. [requestedBy] is null when the peer is not known.
 */
data class HMSRoleChangeRequest(
    val requestedBy: HMSPeer?,
    val suggestedRole: HMSRole,
    val token: String,
)
