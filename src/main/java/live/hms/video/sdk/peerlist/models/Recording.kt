package live.hms.video.sdk.peerlist.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The room's recordings in a peer list: server-side ("sfu") and browser ("beam"); an absent entry
 * means that recording is not running.
 */
@Keep
data class Recording(
    @SerializedName("sfu")
    val sfu: RecordingStatus?,
    @SerializedName("beam")
    val beam: RecordingStatus?,
)

@Keep
data class RecordingStatus(
    @SerializedName("enabled")
    val enabled: Boolean,
)
