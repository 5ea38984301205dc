package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

/**
 * What a role may publish: [allowed] holds "audio", "video" and "screen", and the other fields the
 * settings of each kind of track.
 */
data class PublishParams(
    @SerializedName("allowed")
    val allowed: List<String>?,
    @SerializedName("audio")
    val audio: AudioParams?,
    @SerializedName("video")
    val video: VideoParams?,
    @SerializedName("screen")
    val screen: VideoParams?,
    @SerializedName("simulcast")
    val simulcast: SimulcastParams?,
)

/**
 * Bit rate in kbps.
 */
data class AudioParams(
    @SerializedName("bitRate")
    val bitRate: Int,
)

/**
 * Settings of a camera or screen track: bit rate in kbps, frame rate and resolution.
 */
data class VideoParams(
    @SerializedName("bitRate")
    val bitRate: Int,
    @SerializedName("frameRate")
    val frameRate: Int,
    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int,
)

/**
 * The simulcast layers of camera and screen tracks; null when that kind is not simulcast.
 */
data class SimulcastParams(
    @SerializedName("video")
    val video: VideoSimulcastLayersParams?,
    @SerializedName("screen")
    val screen: VideoSimulcastLayersParams?,
)
