package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Which recording a record-start or record-stop notification is about, by its wire name.
 */
enum class RecordingType {
    /**
     * Gson maps "sfu" to SFU; a name matching neither entry reads as null.
     */
    @SerializedName("sfu")
    SFU,

    @SerializedName("browser")
    BROWSER
}
