package live.hms.video.connection.models

/**
 * An ICE candidate and the peer connection it belongs to.
 */
data class HMSTrickle(
    val candidate: HMSIceCandidate,
    val role: HMSConnectionRole
)
