package live.hms.video.transport.models

/**
 * What join was called with.
 */
internal data class JoinParameters(
    val authToken: String,
    val peerId: String,
    val peerName: String,
    val data: String,
    val endpoint: String,
    val serverSideSubscribeDegradation: Boolean
)
