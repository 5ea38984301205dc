package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

/**
 * The layers a simulcast video track is sent in, one encoding each.
 */
data class VideoSimulcastLayersParams(
    @SerializedName("layers")
    val layers: List<SimulcastLayerParams>?,
)

/**
 * One simulcast encoding: its rid ("f", "h", "q"), how much the resolution is scaled down, and its
 * bit rate limit; null where the role leaves it to the defaults.
 */
data class SimulcastLayerParams(
    @SerializedName("rid")
    val rid: String,
    @SerializedName("scaleResolutionDownBy")
    val scaleResolutionDownBy: Double?,
    @SerializedName("maxBitrate")
    val maxBitrate: Int?,
)
