/*
 * Sends an HMSMessage as a broadcast through the transport layer and reports the result to the
 * listener.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.jsonrpc.models.HMSParams

internal suspend fun sendMessage(delegate: SDKDelegate, hmsMessage: HMSMessage, hmsMessageResultListener: HMSMessageResultListener) {
    try {
        val roleNames = mutableListOf<String>()
        // Roles are sent by name only; no recipient roles gives an empty list.
        hmsMessage.recipient.recipientRoles.forEach { roleNames.add(it.name) }
        // The peer ID is null when no recipient peer is set.
        delegate.transportLayer.sendMessage(
            HMSParams.SendBroadcast(
                HMSNotifications.BroadcastInfo(hmsMessage.message, hmsMessage.type),
                hmsMessage.recipient.recipientPeer?.peerID,
                roleNames
            )
        )
        hmsMessageResultListener.onSuccess(hmsMessage)
    } catch (ex: HMSException) {
        hmsMessageResultListener.onError(ex)
    }
}
