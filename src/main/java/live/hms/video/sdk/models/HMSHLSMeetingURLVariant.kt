/*
 * Holds one meeting URL and its metadata, which Gson maps from snake_case JSON keys.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class HMSHLSMeetingURLVariant(
    @SerializedName("meeting_url") val meetingUrl: String? = null,
    @SerializedName("metadata") val metadata: String = "",
)
