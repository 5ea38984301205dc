package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

/**
 * When received video is turned off: once packet loss reaches [packetLossThreshold] (percent) for
 * [degradeGracePeriodSeconds], and back on after [recoverGracePeriodSeconds] without it.
 */
data class SubscribeDegradationParams(
    @SerializedName("packetLossThreshold")
    val packetLossThreshold: Long,
    @SerializedName("degradeGracePeriodSeconds")
    val degradeGracePeriodSeconds: Long,
    @SerializedName("recoverGracePeriodSeconds")
    val recoverGracePeriodSeconds: Long,
) {
    /**
     * Fields absent from the JSON are left 0 by Gson, which makes the params invalid.
     */
    val isValid: Boolean
        get() = packetLossThreshold > 0 && degradeGracePeriodSeconds > 0 && recoverGracePeriodSeconds > 0
}
