/*
 * Holds a role's permission flags, which Gson maps from JSON by the keys named in each
 * SerializedName.
 */
package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

/**
 * Each flag is a plain Boolean that defaults to false, so a key missing from the JSON leaves that
 * permission off.
 */
data class PermissionsParams(
    @SerializedName("endRoom")
    val endRoom: Boolean = false,
    @SerializedName("removeOthers")
    val removeOthers: Boolean = false,
    @SerializedName("unmute")
    val unmute: Boolean = false,
    @SerializedName("mute")
    val mute: Boolean = false,
    @SerializedName("changeRole")
    val changeRole: Boolean = false,
    @SerializedName("browserRecording")
    val browserRecording: Boolean = false,
    @SerializedName("rtmpStreaming")
    val rtmpStreaming: Boolean = false,
    @SerializedName("hlsStreaming")
    val hlsStreaming: Boolean = false
)
