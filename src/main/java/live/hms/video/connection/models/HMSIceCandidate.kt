/*
 * Carries ICE candidates between the Gson-serialized signal form and WebRTC's IceCandidate, field
 * for field, in both directions.
 */
package live.hms.video.connection.models

import com.google.gson.annotations.SerializedName
import org.webrtc.IceCandidate

/**
 * An ICE candidate as the signal carries it.
 */
data class HMSIceCandidate(
    @SerializedName("candidate")
    val candidate: String,
    @SerializedName("sdpMid")
    val sdpMid: String?,
    @SerializedName("sdpMLineIndex")
    val sdpMLineIndex: Int
) {
    /**
     * The native constructor takes sdpMid, then the index, then the candidate text.
     */
    fun native(): IceCandidate = IceCandidate(sdpMid, sdpMLineIndex, candidate)

    companion object {
        fun from(candidate: IceCandidate): HMSIceCandidate =
            HMSIceCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
    }
}
