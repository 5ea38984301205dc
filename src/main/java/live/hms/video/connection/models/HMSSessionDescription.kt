/*
 * Converts offers and answers between the signal's JSON and WebRTC's SessionDescription, matching
 * the type by constant name.
 */
package live.hms.video.connection.models

import com.google.gson.annotations.SerializedName
import org.webrtc.SessionDescription

/**
 * An SDP offer or answer as the signal carries it: `{"type": "offer", "sdp": "..."}`.
 */
data class HMSSessionDescription(
    @SerializedName("type")
    val type: Type,
    @SerializedName("sdp")
    val description: String
) {
    /**
     * Gson uses the lowercase serialized names.
     */
    enum class Type {
        @SerializedName("offer")
        OFFER,

        @SerializedName("answer")
        ANSWER
    }

    fun native(): SessionDescription =
        SessionDescription(SessionDescription.Type.valueOf(type.name), description)

    companion object {
        // A native type with no same-named constant here makes valueOf throw
        // IllegalArgumentException.
        fun from(sdp: SessionDescription): HMSSessionDescription =
            HMSSessionDescription(Type.valueOf(sdp.type.name), sdp.description)
    }
}
