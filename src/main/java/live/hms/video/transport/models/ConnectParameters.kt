package live.hms.video.transport.models

/**
 * What connect was called with, kept so that a signal reconnect can repeat it.
 */
internal data class ConnectParameters(
    val token: String,
    val peerId: String,
    val endpoint: String
)
