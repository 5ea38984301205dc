/*
 * A video width and height, read and written by Gson under these JSON keys.
 */
package live.hms.video.media.settings

import com.google.gson.annotations.SerializedName

data class HMSVideoResolution(
    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int
)
