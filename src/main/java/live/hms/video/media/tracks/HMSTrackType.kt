/*
 * The kind of a track; Gson uses the lowercase names in JSON.
 */
package live.hms.video.media.tracks

import com.google.gson.annotations.SerializedName

enum class HMSTrackType {
    @SerializedName("audio")
    AUDIO,

    @SerializedName("video")
    VIDEO
}
