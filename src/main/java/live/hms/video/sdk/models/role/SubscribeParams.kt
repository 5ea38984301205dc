package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

/**
 * The role names whose tracks a role receives, and how its received video is degraded on a poor
 * connection (null for no degradation).
 */
data class SubscribeParams(
    @SerializedName("subscribeTo")
    val subscribeTo: List<String>?,
    @SerializedName("subscribeDegradation")
    val subscribeDegradationParam: SubscribeDegradationParams?,
)
