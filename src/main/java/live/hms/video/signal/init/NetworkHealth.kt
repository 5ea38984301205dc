package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

/**
 * The preview speed test: a file at [url] to download within [timeout] ms, and the download
 * speed that each network quality score needs.
 */
data class NetworkHealth(
    @SerializedName("url")
    val url: String,
    @SerializedName("timeout")
    val timeout: Long,
    /**
     * Score (0 to 5) -> the download speed range that gives it.
     */
    @SerializedName("scoreMap")
    val scoreMap: Map<Int, ScoreMap>
)

/**
 * A download speed range in kilobytes per second; [high] is null for the top score.
 */
data class ScoreMap(
    @SerializedName("low")
    val low: Int,
    @SerializedName("high")
    val high: Int?
)
