/*
 * Two role change calls, each reporting its outcome through the result listener passed with it.
 */
package live.hms.video.sdk

import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.role.HMSRole

/**
 * The role change operations that SDKDelegate carries out for HMSSDK.
 */
internal interface SDKOperations {
    fun roleChangeRequest(
        forPeer: HMSPeer,
        toRole: HMSRole,
        force: Boolean,
        hmsActionResultListener: HMSActionResultListener
    )

    /**
     * Takes the request the app received, which carries the server token needed to accept it.
     */
    fun roleChangeAccept(
        hmsRoleChangeRequest: HMSRoleChangeRequest,
        hmsActionResultListener: HMSActionResultListener
    )
}
