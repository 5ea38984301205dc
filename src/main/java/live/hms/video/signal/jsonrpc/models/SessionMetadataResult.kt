/*
 * Gson maps the JSON keys data, possibly null, and version into this class.
 */
package live.hms.video.signal.jsonrpc.models

import com.google.gson.annotations.SerializedName

data class SessionMetadataResult(
    @SerializedName("data")
    val data: String?,
    @SerializedName("version")
    val version: String
) {
}
