package live.hms.video.sdk.models

/**
 * Why the local peer was removed, by whom (null when not known), and whether the whole room ended.
 */
data class HMSRemovedFromRoom(
    val reason: String,
    val peerWhoRemoved: HMSPeer?,
    val roomWasEnded: Boolean,
)
