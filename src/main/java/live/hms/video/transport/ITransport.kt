/*
 * Declares the transport's contract: connect with the token and init endpoint, join the room,
 * publish and unpublish tracks, send signal requests for role changes, peer removal, track state,
 * recording, streaming and metadata, and leave. The lifecycle is exposed through state, and
 * analytics go through analyticsEventsService.
 */
package live.hms.video.transport

import android.app.Notification
import android.content.Context
import android.content.Intent
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.capturers.HMSCapturer
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.PerformanceMeasurement
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.signal.init.InitConfig
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.signal.jsonrpc.models.SessionMetadataResult
import live.hms.video.transport.models.TransportState
import org.webrtc.RTCStatsReport

/**
 * What the SDK asks of its transport: the connection to the room server (init call, signal) and
 * the publish and subscribe peer connections.
 */
interface ITransport {

    /**
     * Holds one of the TransportState values: Disconnected, Connecting, Connected and Joined, plus
     * Reconnecting and Failed while retries run or after they give up.
     */
    val state: TransportState

    val analyticsEventsService: AnalyticsEventsService

    /**
     * A plain, non-suspending check of whether the signal WebSocket is open.
     */
    fun isSocketConnectionOpen(): Boolean

    /**
     * Fetches the init config and opens the signal. [source] tells the retries whether this
     * connect belongs to a preview or a join.
     */
    suspend fun connect(
        token: String,
        endpoint: String,
        peerId: String,
        source: RetrySchedulerState = RetrySchedulerState.JOINED,
        performanceMeasurement: PerformanceMeasurement?
    ): InitConfig

    /**
     * Apart from the flags, these arguments match the fields of JoinParameters, which records what
     * join was called with.
     */
    suspend fun join(
        authToken: String,
        peerId: String,
        peerName: String,
        data: String,
        serverSideSubscribeDegradation: Boolean,
        shouldSendOffer: Boolean,
        endpoint: String,
        simulcastEnabled: Boolean
    )

    suspend fun leave(notifyServer: Boolean)

    /**
     * Every argument is nullable, so a caller passes only the values it has.
     */
    fun updateAnalyticsParams(
        token: String?,
        sessionId: String?,
        hmsPeer: HMSPeer?,
        hmsRoom: HMSRoom?
    )

    /**
     * Returns a nullable result, so callers must handle getting no track.
     */
    suspend fun getLocalTrackByType(
        context: Context,
        hmsTrackSettings: HMSTrackSettings,
        hmsTrackType: HMSTrackType
    ): HMSTrack?

    suspend fun getScreenShareTrack(
        context: Context,
        hmsTrackSettings: HMSTrackSettings,
        mediaProjectionPermissionResultData: Intent?,
        screenShareNotification: Notification?
    ): HMSTrack?

    fun getAudioShareCapturer(
        context: Context,
        mediaProjectionPermissionResultData: Intent?,
        audioMixingMode: AudioMixingMode,
        screenShareNotification: Notification?
    ): HMSCapturer

    /**
     * Takes the same AudioMixingMode type that getAudioShareCapturer receives when it is created.
     */
    fun setAudioMixingMode(audioMixingMode: AudioMixingMode)

    /**
     * Returns the tracks that this call published (those not published before).
     */
    suspend fun publish(tracks: Array<HMSTrack>): List<HMSTrack>

    suspend fun unpublish(tracks: Array<HMSTrack>)

    /**
     * Screenshare has its own publish pair, and unpublishScreenshare takes no track.
     */
    suspend fun publishScreenshare(track: HMSTrack)

    suspend fun unpublishScreenshare()

    suspend fun sendMessage(params: HMSParams)

    suspend fun roleChangeRequest(forPeerId: String, toRoleName: String, force: Boolean)

    suspend fun roleChangeAccept(token: String, toRoleName: String)

    suspend fun removePeerRequest(peerId: String, reason: String)

    /**
     * Reports the result of the request as a Boolean, with lock sent along with the reason.
     */
    suspend fun endRoom(reason: String, lock: Boolean): Boolean

    /**
     * Targets one track of one peer.
     */
    suspend fun changeTrackState(hmsTrack: HMSTrack, peerId: String, mute: Boolean)

    /**
     * Targets many tracks at once, selected by type, source and roles, with the asker named by id.
     */
    suspend fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        requestedBy: String
    )

    /**
     * One start call covers RTMP or recording depending on the config, and one stop call ends
     * both.
     */
    suspend fun startRtmpOrRecording(config: HMSRecordingConfig)

    suspend fun stopRtmpAndRecording()

    /**
     * Both HLS calls accept a null config.
     */
    suspend fun startHLSStreaming(config: HMSHLSConfig?)

    suspend fun stopHLSStreaming(config: HMSHLSConfig?)

    suspend fun changeName(name: String)

    suspend fun changeMetadata(metadata: String)

    suspend fun getSessionMetadata(): SessionMetadataResult

    /**
     * Accepts null here, unlike changeMetadata for the peer.
     */
    suspend fun changeSessionMetadata(metadata: String?)

    /**
     * Stats of the publish connection, null before it exists.
     */
    suspend fun getPublishPacketStats(): RTCStatsReport?

    /**
     * Stats of the subscribe connection, null before it exists.
     */
    suspend fun getSubscribePacketStats(): RTCStatsReport?
}
