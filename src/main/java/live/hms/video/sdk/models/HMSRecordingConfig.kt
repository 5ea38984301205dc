package live.hms.video.sdk.models

import live.hms.video.media.settings.HMSRtmpVideoResolution

/**
 * Starts streaming the meeting at [meetingUrl] to [rtmpUrls], recording it when [record] is set,
 * at [resolution] or the server's default.
 */
data class HMSRecordingConfig(
    val meetingUrl: String,
    val rtmpUrls: List<String>,
    val record: Boolean,
    val resolution: HMSRtmpVideoResolution? = null,
)
