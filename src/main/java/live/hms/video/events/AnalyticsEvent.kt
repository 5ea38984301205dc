package live.hms.video.events

import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

/**
 * One analytics event; properties is sent as the event's "info", timestamp is when it was made.
 */
data class AnalyticsEvent(
    val name: String,
    val level: HMSAnalyticsEventLevel,
    val includeInOtlpPayload: Boolean,
    val properties: HashMap<String, Any>,
    val timestamp: Long = System.currentTimeMillis(),
)
