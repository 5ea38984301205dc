/*
 * Carries message text and type; recipient has a default, while receive time and sender stay
 * mutable.
 */
package live.hms.video.sdk.models

data class HMSMessage(
    val message: String,
    val type: String,
    val recipient: HMSMessageRecipient = HMSMessageRecipient(),
    var serverReceiveTime: Long,
    var sender: HMSPeer?
)
