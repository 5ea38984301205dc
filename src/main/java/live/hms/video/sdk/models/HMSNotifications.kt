/*
 * Models the notifications a signalling server sends as one sealed hierarchy, which Gson fills
 * straight from each message's params object. The companion `from` picks one concrete class by
 * method name and decodes the params into it. Unknown methods produce an empty `Unsupported`.
 * Several classes keep keyed maps exactly as decoded and expose array or lookup views over them.
 * Others are only nested payloads and do not extend the sealed type. Small helpers reshape data: a
 * `Peer` into join or leave events, an `HMSTrack` into a `Track`, and a `ServerError` into an
 * `HMSException`.
 */
package live.hms.video.sdk.models

import androidx.annotation.Keep
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.util.Locale
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.peerlist.models.Recording
import live.hms.video.utils.GsonUtils

sealed class HMSNotifications {
    /**
     * Decoded from "on-track-layer-update". The map stays null when the message has no "tracks"
     * key.
     */
    @Keep
    data class OnTrackLayerUpdate(
        @SerializedName("tracks")
        val tracks: Map<String, TrackForLayerUpdate>?,
    ) : HMSNotifications()

    /**
     * Decoded from "on-peer-update", and also used as the list element in `PeerNetworkInfoList`
     * and the map value in `PeerList`. Tracks and downlink score are nullable because not every
     * message carries them.
     */
    @Keep
    data class Peer(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo,
        @SerializedName("tracks")
        val tracksMap: HashMap<String, Track>?,
        @SerializedName("downlink_score")
        val downlinkScore: Int?,
    ) : HMSNotifications() {

        /**
         * Both conversions copy only id, role and info, so tracks and downlink score are dropped
         * from the resulting events.
         */
        fun toPeerJoin(): PeerJoin = PeerJoin(peerId, role, info)
        fun toPeerLeave(): PeerLeave = PeerLeave(peerId, role, info)

        /**
         * A missing tracks map counts as containing no track rather than failing.
         */
        fun containsTrack(trackId: String): Boolean = tracksMap?.containsKey(trackId) ?: false

        /**
         * Builds a new array from the map values on every read, so the result is a snapshot in the
         * map's iteration order. A null map gives an empty array.
         */
        val tracks
            get() = tracksMap?.values?.toTypedArray() ?: arrayOf()
    }

    @Keep
    data class PeerJoin(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo,
    ) : HMSNotifications()

    @Keep
    data class PeerLeave(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo,
    ) : HMSNotifications()

    /**
     * Mirrors a track's wire shape. It is used both as a map value inside peer and track-metadata
     * notifications and as a notification type of its own.
     */
    @Keep
    data class Track(
        @SerializedName("mute")
        val isMute: Boolean,
        @SerializedName("type")
        val type: String,
        @SerializedName("source")
        val source: String,
        @SerializedName("description")
        val description: String,
        @SerializedName("track_id")
        val trackId: String,
        @SerializedName("stream_id")
        val streamId: String,
    ) : HMSNotifications() {
        companion object {
            /**
             * Converts a local track into the wire shape, taking the stream id from the track's
             * stream.
             */
            fun from(track: HMSTrack): Track {
                return Track(
                    track.isMute,
                    track.type.toString().lowercase(Locale.ROOT),
                    track.source,
                    track.description,
                    track.trackId,
                    track.stream.id
                )
            }
        }
    }

    /**
     * Decoded from "on-connection-quality-update" as a list of `Peer` entries, in which mainly the
     * id and downlink score are of interest.
     */
    @Keep
    data class PeerNetworkInfoList(
        @SerializedName("peers")
        val peerNetworkInfoList: List<Peer>,
    ) : HMSNotifications()

    /**
     * A plain payload that is not a notification. Name, metadata and user id are shared by peer,
     * join, leave, track-metadata and broadcast messages.
     */
    @Keep
    data class PeerInfo(
        @SerializedName("name")
        val userName: String,
        @SerializedName("data")
        val metadata: String?,
        @SerializedName("user_id")
        val customerUserId: String?
    )

    /**
     * Both "peer-list" and "room-state" decode into this class. Its peers are keyed by the map's
     * keys, and room details are optional.
     */
    @Keep
    data class PeerList(
        @SerializedName("timestamp")
        val timestamp: Int,
        @SerializedName("peer_count")
        val peerCount: Int,
        @SerializedName("peers")
        val peersMap: HashMap<String, Peer>?,
        @SerializedName("room")
        val room: InitialRoom?
    ) : HMSNotifications() {

        /**
         * Like `Peer.tracks`, this builds a fresh array on every read and gives an empty array
         * when the map is absent.
         */
        val peers: Array<Peer>
            get() = peersMap?.values?.toTypedArray() ?: arrayOf()

        /**
         * Returns a nullable Boolean: null when no peers map was sent, otherwise whether the id is
         * a key. Callers must treat null apart from false, for example with `== true`.
         */
        fun contains(peerId: String) = peersMap?.containsKey(peerId)
    }

    /**
     * Room details carried by a [PeerList] notification.
     */
    @Keep
    data class InitialRoom(
        @SerializedName("room_id")
        val roomId: String,
        @SerializedName("session_id")
        val sessionId: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("started_at")
        val startedAt: Long,
        @SerializedName("recording")
        val recording: Recording?,
        @SerializedName("streaming")
        val streaming: Streaming?,
        @SerializedName("peer_count")
        var peerCount: Int
    )

    /**
     * Both `rtmp` and `hls` are typed non-null, but Gson builds the object without running
     * Kotlin's null checks. A payload missing either key therefore still leaves it null at
     * runtime.
     */
    @Keep
    data class Streaming(
        @SerializedName("rtmp")
        val rtmp: Rtmp,
        @SerializedName("hls")
        val hls: Hls,
    )

    @Keep
    data class Rtmp(
        @SerializedName("enabled")
        val enabled: Boolean,
        @SerializedName("started_at")
        val startedAt: Long?,
        @SerializedName("stopped_at")
        val stoppedAt: Long?
    )

    @Keep
    data class Hls(
        @SerializedName("enabled")
        val enabled: Boolean,
        @SerializedName("variants")
        val variants: ArrayList<HMSHLSVariant>
    )

    @Keep
    data class TrackMetadataPeer(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("info")
        val info: PeerInfo,
    ) : HMSNotifications()

    /**
     * Decoded from both "on-track-add" and "on-track-update". Unlike `Peer`, the tracks map here
     * is typed non-null, so `tracks` does not guard against its absence.
     */
    @Keep
    data class TrackMetadata(
        @SerializedName("tracks")
        val tracksMap: HashMap<String, Track>,
        @SerializedName("peer")
        val peer: TrackMetadataPeer,
    ) : HMSNotifications() {
        val tracks
            get() = tracksMap.values.toTypedArray()
    }

    @Keep
    data class RoleChange(
        @SerializedName("role")
        val role: HMSRole
    ) : HMSNotifications()

    /**
     * Decoded from "on-policy-change". `rolesMap` holds every known role keyed by role name, and
     * `roleName` names one of those entries.
     */
    @Keep
    data class PolicyChange(
        @SerializedName("name")
        val roleName: String,
        @SerializedName("known_roles")
        val rolesMap: HashMap<String, HMSRole>,
        @SerializedName("template_id")
        val templateId: String
    ) : HMSNotifications()

    /**
     * The JSON key uses a hyphen, "speaker-list", unlike the snake_case keys elsewhere, so this
     * annotation is what binds it.
     */
    @Keep
    data class SpeakerList(
        @SerializedName("speaker-list")
        val speakers: List<HMSSpeakerServerResponse>
    ) : HMSNotifications()

    @Keep
    data class BroadcastPeer(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("info")
        val info: PeerInfo,
    ) : HMSNotifications()

    @Keep
    data class BroadcastInfo(
        @SerializedName("message")
        val message: String,
        @SerializedName("type")
        val type: String
    )

    /**
     * Decoded from "on-broadcast". `peer` may be null when the message has no sender. `roleNames`
     * lists the target roles and may also be absent.
     */
    @Keep
    data class OnBroadcast(
        @SerializedName("peer")
        val peer: BroadcastPeer?,
        @SerializedName("private")
        val `private`: Boolean,
        @SerializedName("roles")
        val roleNames: ArrayList<String>?,
        @SerializedName("timestamp")
        val timestamp: Long,
        @SerializedName("info")
        val info: BroadcastInfo
    ) : HMSNotifications()

    /**
     * Carries the requested role name and a token, with an optional requester id.
     */
    @Keep
    data class OnRoleChangeRequest(
        @SerializedName("requested_by")
        val requested_by: String?,
        @SerializedName("role")
        val roleName: String,
        @SerializedName("token")
        val token: String,
    ) : HMSNotifications()

    /**
     * Has no fields, so decoding any params into it succeeds and ignores their content.
     */
    class Unsupported : HMSNotifications()

    companion object {
        // Matches the method string exactly, including case. For example, "room-state" selects
        // `PeerList`, and "On-Peer-Join" falls through to `Unsupported`.
        fun from(method: String, params: JsonObject): HMSNotifications {
            val clazz = when (method) {
                "on-peer-join" -> PeerJoin::class.java
                "on-peer-leave" -> PeerLeave::class.java
                "peer-list" -> PeerList::class.java
                "room-state" -> PeerList::class.java
                "on-peer-update" -> Peer::class.java
                "on-connection-quality-update" -> PeerNetworkInfoList::class.java
                "on-track-add" -> TrackMetadata::class.java
                "on-track-update" -> TrackMetadata::class.java
                "active-speakers" -> SpeakerList::class.java
                "on-policy-change" -> PolicyChange::class.java
                "on-broadcast" -> OnBroadcast::class.java
                "on-role-change-request" -> OnRoleChangeRequest::class.java
                "on-peer-leave-request" -> PeerRemoved::class.java
                "on-track-update-request" -> TrackUpdateRequest::class.java
                "on-change-track-mute-state-request" -> ChangeTrackMuteRequest::class.java
                "on-rtmp-start" -> RtmpUpdatedNotification.Start::class.java
                "on-hls-stop" -> HLSStateChangeNotification::class.java
                "on-hls-start" -> HLSStateChangeNotification::class.java
                "on-record-start" -> RecordingStateChangeNotification.Start::class.java
                "on-record-stop" -> RecordingStateChangeNotification.Stop::class.java
                "on-rtmp-stop" -> RtmpUpdatedNotification.Stop::class.java
                "on-track-layer-update" -> OnTrackLayerUpdate::class.java
                else -> Unsupported::class.java
            }

            // Gson allocates the chosen class and fills its fields from matching keys. Absent keys
            // leave fields at null, false or 0 whatever their declared nullability.
            return GsonUtils.gson.fromJson(params, clazz)
        }
    }

    /**
     * Decoded from "on-peer-leave-request". `roomWasEnded` comes from "room_end", and
     * `requestedByPeerId` may be null.
     */
    @Keep
    data class PeerRemoved(
        @SerializedName("reason")
        val reason: String,
        @SerializedName("requested_by")
        val requestedByPeerId: String?,
        @SerializedName("timeout")
        val timeout: Int,
        @SerializedName("room_end")
        val roomWasEnded: Boolean
    ) : HMSNotifications()

    /**
     * The JSON key "track_id" maps to the lowercase-named `trackid`. The request targets one track
     * by track and stream id.
     */
    @Keep
    data class TrackUpdateRequest(
        @SerializedName("requested_by")
        val peerId: String?,
        @SerializedName("track_id")
        val trackid: String,
        @SerializedName("stream_id")
        val streamId: String,
        @SerializedName("mute")
        val isMute: Boolean
    ) : HMSNotifications()

    /**
     * The mute flag is read from the JSON key "value". The roles, type and source filters are all
     * optional.
     */
    @Keep
    data class ChangeTrackMuteRequest(
        @SerializedName("requested_by")
        val peerId: String?,
        @SerializedName("roles")
        val roles: List<String>?,
        @SerializedName("type")
        val type: String?,
        @SerializedName("source")
        val source: String?,
        @SerializedName("value")
        val mute: Boolean
    ) : HMSNotifications()

    /**
     * Start and Stop differ only in their timestamp field. Each carries the recording type and an
     * optional server error.
     */
    sealed class RecordingStateChangeNotification : HMSNotifications() {
        @Keep
        data class Start(
            @SerializedName("type")
            val type: RecordingType,
            @SerializedName("started_at")
            val startedAt: Long?,
            @SerializedName("error")
            val error: ServerError?,
        ) : RecordingStateChangeNotification()

        @Keep
        data class Stop(
            @SerializedName("type")
            val type: RecordingType,
            @SerializedName("stopped_at")
            val stoppedAt: Long?,
            @SerializedName("error")
            val error: ServerError?,
        ) : RecordingStateChangeNotification()
    }

    /**
     * Selected by "on-rtmp-start" and "on-rtmp-stop". Each carries only an optional timestamp and
     * an optional error.
     */
    sealed class RtmpUpdatedNotification : HMSNotifications() {
        @Keep
        data class Start(
            @SerializedName("started_at")
            val startedAt: Long?,
            @SerializedName("error")
            val error: ServerError?,
        ) : RtmpUpdatedNotification()

        @Keep
        data class Stop(
            @SerializedName("stopped_at")
            val stoppedAt: Long?,
            @SerializedName("error")
            val error: ServerError?,
        ) : RtmpUpdatedNotification()
    }

    @Keep
    data class HLSStateChangeNotification(
        @SerializedName("variants")
        var variants: ArrayList<HMSHLSVariant>?,
        @SerializedName("hls_recording")
        val hlsStartRecording: HlsStartRecording?,
        @SerializedName("error")
        val serverError: ServerError?,
        var started: Boolean,
    ) : HMSNotifications()

    /**
     * A nested payload under "hls_recording", holding VOD and per-layer file flags.
     */
    @Keep
    data class HlsStartRecording(
        @SerializedName("hls_vod")
        val vod: Boolean,
        @SerializedName("single_file_per_layer")
        val singleFilePerLayer: Boolean
    )

    /**
     * Both fields are nullable since an error object may send either one alone.
     */
    @Keep
    data class ServerError(
        @SerializedName("code")
        val code: Int?,
        @SerializedName("message")
        val message: String?
    ) {
        /**
         * Fills gaps with defaults: a null code becomes 0 and a null message becomes an empty
         * string. The message fills both of the last two arguments, and the action is NONE in its
         * string form.
         */
        fun toHmsException(): HMSException {
            return HMSException(
                code ?: 0, "Server Error", ErrorFactory.Action.NONE.toString(), message ?: "", message ?: ""
            )
        }
    }
}
