package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

/**
 * The init call's answer: where the signal WebSocket is, the ICE servers for the peer
 * connections and the server's settings for this session.
 */
data class InitConfig(
    @SerializedName("endpoint")
    val endpoint: String,
    @SerializedName("rtcConfiguration")
    val rtcConfiguration: RtcConfiguration?,
    @SerializedName("config")
    val serverConfiguration: ServerConfiguration?
) {
    data class RtcConfiguration(
        @SerializedName("ice_servers")
        val iceServers: List<IceServer>?
    )

    /**
     * userName and password are null for servers that need no credentials.
     */
    data class IceServer(
        @SerializedName("urls")
        val urls: List<String>,
        @SerializedName("userName")
        val userName: String?,
        @SerializedName("password")
        val password: String?
    )

    /**
     * Gson leaves either field null when the answer omits it.
     */
    data class ServerConfiguration(
        /**
         * Names of the features enabled for this session, e.g. "simulcast".
         */
        @SerializedName("enabledFlags")
        val enabledFlags: List<String>?,
        /**
         * Where and how to test the download speed during preview.
         */
        @SerializedName("networkHealth")
        val networkHealth: NetworkHealth?
    )
}
