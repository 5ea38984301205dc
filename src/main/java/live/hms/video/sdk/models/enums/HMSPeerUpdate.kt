package live.hms.video.sdk.models.enums

/**
 * The change a peer update reports.
 */
enum class HMSPeerUpdate {
    PEER_JOINED,
    PEER_LEFT,
    ROLE_CHANGED,
    NAME_CHANGED,
    METADATA_CHANGED,
    NETWORK_QUALITY_UPDATED
}
