/*
 * Enumerates the method names of signalling messages, with their Gson wire names set by
 * @SerializedName, and converts between constants, strings and error actions. toString builds a
 * dashed lowercase string from the constant name, from parses an incoming method string back to a
 * constant, and toErrorAction picks the ErrorFactory action for a failure of that method.
 */
package live.hms.video.signal

import com.google.gson.annotations.SerializedName

import java.util.Locale

import live.hms.video.error.ErrorFactory

internal enum class HMSSignalMethod {
    /**
     * Gson reads and writes the annotated string instead of the constant name, so these strings
     * are the wire format and renaming a constant does not change them.
     */
    @SerializedName("join")
    JOIN,

    @SerializedName("offer")
    OFFER,

    @SerializedName("answer")
    ANSWER,

    @SerializedName("trickle")
    TRICKLE,

    @SerializedName("track-update")
    TRACK_UPDATE,

    @SerializedName("analytics")
    ANALYTICS,

    @SerializedName("on-error")
    SERVER_ERROR,

    @SerializedName("sdk-notification")
    SDK_NOTIFICATION,

    @SerializedName("leave")
    LEAVE,

    @SerializedName("role-change-request")
    ROLE_CHANGE_REQUEST,

    @SerializedName("role-change")
    ROLE_CHANGE,

    @SerializedName("on-peer-leave-request")
    PEER_LEAVE_REQUEST,

    @SerializedName("end-room")
    END_ROOM,

    @SerializedName("broadcast")
    BROADCAST,

    @SerializedName("track-update-request")
    TRACK_UPDATE_REQUEST,

    @SerializedName("change-track-mute-state-request")
    CHANGE_TRACK_MUTE_STATE_REQUEST,

    @SerializedName("rtmp-start")
    RTMP_START,

    @SerializedName("rtmp-stop")
    RTMP_STOP,

    @SerializedName("hls-start")
    HLS_START,

    @SerializedName("hls-stop")
    HLS_STOP,

    @SerializedName("peer-update")
    PEER_UPDATE,

    @SerializedName("get-metadata")
    GET_METADATA,

    @SerializedName("set-metadata")
    SET_METADATA;

    override fun toString(): String = this.name.lowercase(Locale.ROOT).replace("_", "-")

    /**
     * Only four constants get a specific action: JOIN maps to JOIN, OFFER to PUBLISH, ANSWER to
     * SUBSCRIBE and TRACK_UPDATE to TRACK, while every other method yields NONE. The when has no
     * else branch, so a new constant fails to compile until it gets a branch here.
     */
    fun toErrorAction() = when (this) {
        JOIN -> ErrorFactory.Action.JOIN
        OFFER -> ErrorFactory.Action.PUBLISH
        ANSWER -> ErrorFactory.Action.SUBSCRIBE
        TRICKLE -> ErrorFactory.Action.NONE
        TRACK_UPDATE -> ErrorFactory.Action.TRACK
        ANALYTICS -> ErrorFactory.Action.NONE
        SERVER_ERROR -> ErrorFactory.Action.NONE
        SDK_NOTIFICATION -> ErrorFactory.Action.NONE
        LEAVE -> ErrorFactory.Action.NONE
        ROLE_CHANGE_REQUEST -> ErrorFactory.Action.NONE // should be noop
        ROLE_CHANGE -> ErrorFactory.Action.NONE // should be noop
        PEER_LEAVE_REQUEST -> ErrorFactory.Action.NONE // should be noop
        END_ROOM -> ErrorFactory.Action.NONE // should be noop
        BROADCAST -> ErrorFactory.Action.NONE // should be noop
        TRACK_UPDATE_REQUEST -> ErrorFactory.Action.NONE // should be noop
        CHANGE_TRACK_MUTE_STATE_REQUEST -> ErrorFactory.Action.NONE // should be noop
        RTMP_START -> ErrorFactory.Action.NONE // should be noop
        RTMP_STOP -> ErrorFactory.Action.NONE // should be noop
        HLS_START -> ErrorFactory.Action.NONE // should be noop
        HLS_STOP -> ErrorFactory.Action.NONE // should be noop
        PEER_UPDATE -> ErrorFactory.Action.NONE // should be noop
        GET_METADATA -> ErrorFactory.Action.NONE // should be noop
        SET_METADATA -> ErrorFactory.Action.NONE // should be noop
    }

    companion object {
        fun from(method: String): HMSSignalMethod {
            // Matching is exact and case-sensitive and covers only six strings; anything else
            // becomes SDK_NOTIFICATION, including "track-update", "JOIN" and an empty string.
            return when (method) {
                "join" -> JOIN
                "offer" -> OFFER
                "answer" -> ANSWER
                "trickle" -> TRICKLE
                "leave" -> LEAVE
                "on-error" -> SERVER_ERROR
                else -> SDK_NOTIFICATION
            }
        }
    }
}
