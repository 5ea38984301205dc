package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * One variant of the room's HLS stream: the stream's URL, the meeting it shows, its metadata and
 * when it started.
 */
data class HMSHLSVariant(
    @SerializedName("url")
    val hlsStreamUrl: String?,
    @SerializedName("meeting_url")
    val meetingUrl: String?,
    @SerializedName("metadata")
    val metadata: String?,
    @SerializedName("started_at")
    val startedAt: Long?,
)
