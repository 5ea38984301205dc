package live.hms.video.transport.models

/**
 * What failed, so that the retry scheduler keeps one retry per cause and signal calls can wait
 * for the retry they depend on.
 */
enum class TransportFailureCategory {
    SignalDisconnect,
    /**
     * Its retries wait 500 ms; the other three wait 1 s.
     */
    JoinAPIFailed,
    PublishIceConnectionFailed,
    SubscribeIceConnectionFailed
}
