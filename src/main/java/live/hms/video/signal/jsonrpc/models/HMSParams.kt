/*
 * Defines the parameter payloads of the signalling JSON-RPC messages as one sealed class
 * hierarchy; Gson maps each field to the wire key given in its SerializedName annotation. Outgoing
 * requests are built directly or from connection and analytics models through the from factories.
 * Incoming params are decoded by fromReceivedParams, which picks a subclass by signalling method.
 * Offer and Trickle convert decoded payloads back into connection models through toSDP and
 * toTrickle.
 */
package live.hms.video.signal.jsonrpc.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import java.util.HashMap

import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSIceCandidate
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.events.AnalyticsEvent
import live.hms.video.media.settings.HMSRtmpVideoResolution
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.utils.GsonUtils

sealed class HMSParams {

    /**
     * Join is the one outgoing request that fromReceivedParams can also decode. offer may be null,
     * and simulcast has no default, so callers must always pass it.
     */
    data class Join(
        @SerializedName("name")
        val name: String,
        @SerializedName("data")
        val data: String,
        @SerializedName("offer")
        val offer: HMSSessionDescription?,
        @SerializedName("disableVidAutoSub")
        // Video auto-subscribe is disabled by default.
        val disableVideoAutoSubscribe: Boolean = true,
        @SerializedName("server_sub_degrade")
        val serverSideSubscribeDegradation: Boolean = false,
        @SerializedName("simulcast")
        val simulcast: Boolean
    ) : HMSParams()

    /**
     * Unlike Answer and SendOffer, which nest a whole HMSSessionDescription under "desc", an offer
     * carries type and sdp as flat keys.
     */
    data class Offer(
        @SerializedName("type")
        val type: HMSSessionDescription.Type,
        @SerializedName("sdp")
        val description: String
    ) : HMSParams() {
        /**
         * Rebuilds the connection-layer description from the two flat fields.
         */
        fun toSDP(): HMSSessionDescription {
            return HMSSessionDescription(this.type, this.description)
        }
    }

    data class Answer(
        @SerializedName("desc")
        val description: HMSSessionDescription
    ) : HMSParams()

    /**
     * target carries the integer value of an HMSConnectionRole rather than the enum itself.
     */
    data class Trickle(
        @SerializedName("target")
        val target: Int,
        @SerializedName("candidate")
        val candidate: HMSIceCandidate
    ) : HMSParams() {
        companion object {
            /**
             * Stores role.value. toTrickle relies on HMSConnectionRole.from mapping that same
             * integer back, so the pair round-trips only while both agree on the numbering.
             */
            fun from(src: HMSTrickle) = Trickle(
                src.role.value,
                src.candidate
            )
        }

        fun toTrickle(): HMSTrickle {
            return HMSTrickle(candidate, HMSConnectionRole.from(target))
        }
    }

    /**
     * Decoded for SERVER_ERROR, for example {"code": 400, "message": "..."} becomes OnError(400,
     * "...").
     */
    data class OnError(
        @SerializedName("code")
        val code: Int,
        @SerializedName("message")
        val message: String
    ) : HMSParams()

    /**
     * The property map goes out under the "info" key, and the map defaults to empty.
     */
    data class Event(
        @SerializedName("name")
        val name: String,
        @SerializedName("info")
        val properties: HashMap<String, Any> = HashMap(),
        @SerializedName("timestamp")
        val timestamp: Long

    ) : HMSParams() {
        companion object {
            /**
             * Copies name, properties and timestamp from the analytics event as they are.
             */
            fun from(src: AnalyticsEvent) = Event(
                src.name,
                src.properties,
                src.timestamp
            )
        }
    }

    data class Leave(
        @SerializedName("version")
        val version: String
    ) : HMSParams()

    data class RoleChangeRequest(
        @SerializedName("requested_for")
        val requested_for: String,
        @SerializedName("force")
        val force: Boolean,
        @SerializedName("role")
        val roleName: String,
    ) : HMSParams()

    data class RoleChangeAccept(
        @SerializedName("token")
        val token: String,
        @SerializedName("role")
        val roleName: String
    ) : HMSParams()

    /**
     * tracks is keyed by string and sent next to the local description under "desc".
     */
    data class SendOffer(
        @SerializedName("desc")
        val description: HMSSessionDescription,
        @SerializedName("tracks")
        val tracks: HashMap<String, HMSNotifications.Track>
    ) : HMSParams()

    /**
     * version defaults to "1.0", as do the other versioned requests below.
     */
    data class TrackUpdate(
        @SerializedName("tracks")
        val tracks: HashMap<String, HMSNotifications.Track>,
        @SerializedName("version")
        val version: String = "1.0"
    ) : HMSParams()

    /**
     * Has no fields, so decoding a payload into it keeps nothing from the payload.
     */
    class Unsupported : HMSParams()

    companion object {
        /**
         * The method chooses the target class, and Gson then fills it from the params object. For
         * example, TRICKLE decodes to Trickle, while any method outside the five listed cases,
         * such as LEAVE, yields Unsupported.
         */
        internal fun fromReceivedParams(
            method: HMSSignalMethod,
            params: JsonObject
        ): HMSParams =
            GsonUtils.gson.fromJson(
                params,
                when (method) {
                    HMSSignalMethod.ANSWER -> Answer::class.java
                    HMSSignalMethod.JOIN -> Join::class.java
                    HMSSignalMethod.OFFER -> Offer::class.java
                    HMSSignalMethod.TRICKLE -> Trickle::class.java
                    HMSSignalMethod.SERVER_ERROR -> OnError::class.java
                    else -> Unsupported::class.java
                }
            )
    }

    /**
     * The requestedByPeerId property is written under the "requested_for" key.
     */
    data class RemovePeerRequest(
        @SerializedName("requested_for")
        val requestedByPeerId: String,
        @SerializedName("reason")
        val reason: String
    ) : HMSParams()

    data class EndRoomRequest(
        @SerializedName("lock")
        val lock: Boolean,
        @SerializedName("reason")
        val reason: String
    ) : HMSParams()

    data class TrackUpdateRequest(
        @SerializedName("requested_for")
        val peerId: String,
        @SerializedName("track_id")
        val trackId: String,
        @SerializedName("stream_id")
        val streamId: String,
        @SerializedName("mute")
        val mute: Boolean
    ) : HMSParams()

    /**
     * All selectors are nullable, so a request can target a peer, a set of roles, a track type or
     * a source. The mute flag travels under the "value" key.
     */
    data class TrackUpdateAllRequest(
        @SerializedName("requested_for")
        val requestedForPeerId: String?,
        @SerializedName("roles")
        val roles: List<String>?,
        @SerializedName("type")
        val type: HMSTrackType?,
        @SerializedName("source")
        val source: String?,
        @SerializedName("value")
        val mute: Boolean
    ) : HMSParams()

    /**
     * peerId defaults to null, while roleNames must always be supplied.
     */
    data class SendBroadcast(
        @SerializedName("info")
        val info : HMSNotifications.BroadcastInfo,
        @SerializedName("peer_id")
        val peerId : String? = null,
        @SerializedName("roles")
        val roleNames: List<String>
    ): HMSParams()

    /**
     * resolution is optional and defaults to null. rtmpUrls and record are always sent.
     */
    data class RtmpStart(
        @SerializedName("meeting_url")
        val meetingUrl: String,
        @SerializedName("rtmp_urls")
        val rtmpUrls: List<String>,
        @SerializedName("record")
        val record: Boolean,
        @SerializedName("resolution")
        val resolution: HMSRtmpVideoResolution? = null,
        @SerializedName("version")
        val version: String = "1.0"
    ) : HMSParams()

    /**
     * Both the variant list and the recording config may be null.
     */
    data class HLSStart(
        @SerializedName("variants")
        val meetingURLVariants: List<HMSHLSMeetingURLVariant>?,
        @SerializedName("hls_recording")
        val hmsHlsRecordingConfig: HMSHlsRecordingConfig?
    ) : HMSParams()

    /**
     * Carries only the optional list of variants to stop.
     */
    data class HLSStop(
        @SerializedName("variants")
        val meetingURLVariants: List<HMSHLSMeetingURLVariant>?
    ) : HMSParams()

    data class RtmpStop(
        @SerializedName("version")
        val version: String = "1.0"
    ) : HMSParams()

    /**
     * name and data are both nullable, so either one can be updated on its own.
     */
    data class PeerMetadataUpdate(
        @SerializedName("name")
        val name : String?,
        @SerializedName("data")
        val data : String?,
        @SerializedName("version")
        val version: String = "1.0"
    ) : HMSParams()

    /**
     * data is nullable, so the session metadata can be sent as null.
     */
    data class SetSessionMetadata(
        @SerializedName("data")
        val data : String?,
        @SerializedName("version")
        val version: String = "1.0"
    ) : HMSParams()

    /**
     * Carries only the version, which defaults to "1.0".
     */
    data class SessionMetadataRequest(
        @SerializedName("version")
        val version: String = "1.0"
    ) : HMSParams()
}
