package live.hms.video.media.settings

import com.google.gson.annotations.SerializedName

/**
 * The simulcast layer received for a remote video, as the server names it.
 */
enum class HMSSimulcastLayer {
    /**
     * The SerializedName values are the server's names, so renaming a constant keeps the wire
     * value.
     */
    @SerializedName("none")
    NONE,

    @SerializedName("low")
    LOW,

    @SerializedName("medium")
    MEDIUM,

    @SerializedName("high")
    HIGH
}
