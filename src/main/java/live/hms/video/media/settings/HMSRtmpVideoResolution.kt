package live.hms.video.media.settings

import com.google.gson.annotations.SerializedName

/**
 * The resolution of an RTMP stream or recording, sent with rtmp-start.
 */
data class HMSRtmpVideoResolution(
    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int
)
