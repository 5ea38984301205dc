/*
 * Bundles optional meeting URL variants and an optional recording config; both default to null.
 */
package live.hms.video.sdk.models

data class HMSHLSConfig(val meetingURLVariants: List<HMSHLSMeetingURLVariant>? = null, val hmsHlsRecordingConfig: HMSHlsRecordingConfig? = null)
