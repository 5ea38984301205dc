package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * One entry of the server's active-speaker list: whose track is heard, and how loud.
 */
data class HMSSpeakerServerResponse(
    @SerializedName("peer_id")
    val peerId: String,
    @SerializedName("track_id")
    val trackId: String,
    @SerializedName("level")
    val audioLevel: Int,
)
