package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Recording of an HLS stream: one file per layer, and whether it is kept as video on demand.
 */
data class HMSHlsRecordingConfig(
    @SerializedName("single_file_per_layer")
    val singleFilePerLayer: Boolean = false,
    @SerializedName("hls_vod")
    val videoOnDemand: Boolean = false,
)
