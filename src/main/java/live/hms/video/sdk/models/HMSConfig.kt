package live.hms.video.sdk.models

/**
 * What an app passes to preview and join: the name shown to others, the room's auth token (a JWT
 * naming the room, role and user), the init endpoint that gives the room server's address, the
 * peer's metadata, and whether preview measures the network.
 */
data class HMSConfig(
    val userName: String,
    val authtoken: String,
    val initEndpoint: String,
    val metadata: String = "",
    val captureNetworkQualityInPreview: Boolean = false,
)
