package live.hms.video.transport.models

/**
 * Lifecycle of the transport: connect (init call and WebSocket), join, and the retries in between.
 */
enum class TransportState {
    Disconnected,
    Connecting,
    Connected,
    /**
     * RetryScheduler also reports this after a retry recovers.
     */
    Joined,
    Reconnecting,
    Failed
}
