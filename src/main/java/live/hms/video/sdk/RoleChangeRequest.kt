/*
 * Sends a peer role change through the transport layer and reports the outcome to the result
 * listener.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.role.HMSRole

internal suspend fun roleChangeRequest(delegate: SDKDelegate, forPeer: HMSPeer, toRole: HMSRole, force: Boolean, hmsActionResultListener: HMSActionResultListener) {
    try {
        // A change for the local peer is always sent as forced, whatever force says.
        delegate.transportLayer.roleChangeRequest(forPeer.peerID, toRole.name, if (forPeer.isLocal) true else force)
        hmsActionResultListener.onSuccess()
    } catch (ex: HMSException) {
        hmsActionResultListener.onError(ex)
    }
}
