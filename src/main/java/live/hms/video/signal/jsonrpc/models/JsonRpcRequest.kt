package live.hms.video.signal.jsonrpc.models

import com.google.gson.annotations.SerializedName
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.utils.GsonUtils

/**
 * A JSON-RPC 2.0 message to the server: a call carries an id that its reply echoes, a notify
 * has none.
 */
internal data class JsonRpcRequest(
    @SerializedName("id")
    val id: String?,
    @SerializedName("method")
    val method: HMSSignalMethod,
    @SerializedName("params")
    val params: HMSParams?
) {
    /**
     * Kept out of the constructor so it is always "2.0", yet Gson still writes it.
     */
    @SerializedName("jsonrpc")
    val jsonrpc: String = "2.0"

    /**
     * A notify. The default Gson drops null fields, so it carries no id.
     */
    constructor(method: HMSSignalMethod, params: HMSParams?) : this(null, method, params)

    fun toJson(): String = GsonUtils.gson.toJson(this)
}
