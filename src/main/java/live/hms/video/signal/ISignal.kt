/*
 * Declares the signalling client that the SDK uses to reach the server; by extending
 * IAnalyticsTransport it also carries analytics. Outgoing requests go through its methods, most of
 * which suspend, while traffic that the server starts is handed to the exposed observer.
 */
package live.hms.video.signal

import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.events.IAnalyticsTransport
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.IRetryAttemptTracking
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.signal.jsonrpc.models.SessionMetadataResult

interface ISignal : IAnalyticsTransport {

    suspend fun open(
        uri: String,
    )

    suspend fun close()

    /**
     * Sends the join request and returns the server's session description (its answer to the
     * offer). The offer is optional and defaults to null.
     */
    suspend fun join(
        name: String,
        data: String,
        serverSideSubscribeDegradation: Boolean,
        offer: HMSSessionDescription? = null,
        retryAttemptTracking: IRetryAttemptTracking?,
        simulcastEnabled: Boolean,
    ): HMSSessionDescription

    /**
     * Sends a local offer together with the tracks it carries, and suspends until it returns the
     * server's session description.
     */
    suspend fun offer(
        offer: HMSSessionDescription,
        tracks: List<HMSNotifications.Track>,
    ): HMSSessionDescription

    /**
     * Unlike join and offer, the methods answer, trickle and trackUpdate do not suspend and return
     * nothing, so callers get no result or completion signal from them.
     */
    fun answer(answer: HMSSessionDescription)

    fun trickle(trickle: HMSTrickle)

    suspend fun sendMessage(
        params: HMSParams
    )

    fun trackUpdate(tracks: List<HMSNotifications.Track>)

    suspend fun leave(notifyServer: Boolean)

    suspend fun roleChangeRequest(forPeerId: String, force: Boolean, role: String)

    suspend fun roleChangeAccept(token: String, role: String)

    suspend fun removePeer(peerId: String, reason: String)

    suspend fun endRoom(reason: String, lock: Boolean): Boolean

    suspend fun changeTrackState(
        hmsTrack: HMSTrack,
        peerId: String,
        mute: Boolean,
    )

    /**
     * This overload selects tracks through nullable type, source and role filters instead of
     * naming one track of one peer, and it passes requestedBy along with the request.
     */
    suspend fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        requestedBy: String,
    )

    suspend fun startRtmpOrRecording(config: HMSRecordingConfig)

    suspend fun startHLSStreaming(config: HMSHLSConfig?)

    suspend fun stopHLSStreaming(config: HMSHLSConfig?)

    suspend fun stopRtmpAndRecording()

    suspend fun changeName(name: String)

    suspend fun changeMetadata(metadata: String)

    suspend fun getSessionMetadata(): SessionMetadataResult

    /**
     * Unlike changeMetadata, this takes a nullable string; getSessionMetadata is its reading
     * counterpart.
     */
    suspend fun changeSessionMetadata(metadata: String?)

    val observer: ISignalEventsObserver

    val isConnected: Boolean
}
