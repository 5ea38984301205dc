package live.hms.video.sdk.models.enums

/**
 * Level of an analytics event, and the level an app chooses to send, in increasing detail: an
 * event is sent when its level is not after the chosen one, and OFF sends none.
 */
enum class HMSAnalyticsEventLevel {
    /**
     * Entry order is the level order; the send check compares by position, so reordering changes
     * which events are sent.
     */
    OFF,
    ERROR,
    INFO,
    VERBOSE
}
