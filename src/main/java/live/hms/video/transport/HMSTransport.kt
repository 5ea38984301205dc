/*
 * Runs one conferencing session over a JSON-RPC signal socket and two WebRTC peer connections, one
 * sending local tracks and one receiving remote tracks. connect fetches the init config,
 * initializes the peer connection factory once, opens the signal and moves to Connected; join then
 * optionally builds both connections and sends a publish offer with the join request. Publishing
 * or unpublishing a track changes the publish connection, which triggers renegotiation; the caller
 * waits on a CompletableDeferred stored in callbacks, which the renegotiation or an ICE event
 * completes. ICE failures and signal drops are handed to retryScheduler with the retry tasks at
 * the end of the class. Entering Failed launches tearDownTransport, which closes everything and
 * resets the shared flags, track list and stream.
 */
package live.hms.video.transport

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import live.hms.video.connection.models.HMSConfiguration
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.publish.HMSPublishConnection
import live.hms.video.connection.publish.IPublishConnectionObserver
import live.hms.video.connection.subscribe.HMSSubscribeConnection
import live.hms.video.connection.subscribe.ISubscribeConnectionObserver
import live.hms.video.connection.subscribe.RemoteTrackFactory
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSAction
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.events.IAnalyticsTransport
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.factories.MediaConstraintsFactory
import live.hms.video.media.capturers.HMSCapturer
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.streams.HMSLocalStream
import live.hms.video.media.streams.HMSStreamFactory
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.OfflineAnalyticsPeerInfo
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.PerformanceMeasurement
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.signal.ISignal
import live.hms.video.signal.init.InitConfig
import live.hms.video.signal.init.InitService
import live.hms.video.signal.jsonrpc.JSONRpcSignal
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.signal.jsonrpc.models.SessionMetadataResult
import live.hms.video.transport.models.ConnectParameters
import live.hms.video.transport.models.JoinParameters
import live.hms.video.transport.models.TransportCallbackTriple
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSAgentOs
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSPermissionsChecker
import live.hms.video.utils.IdHelper
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

/**
 * Handles connection to server, using signal analytics, media tracks.
 * Communicates with a server using a pub-sub model. A publisher and a subscriber.
 * Abstracts a webRTC connection.
 * */
internal class HMSTransport(
    context: Context,
    internal val observer: ITransportObserver,
    analyticsEventLevel: HMSAnalyticsEventLevel,
    private val hmsTrackSettings: HMSTrackSettings,
    private val trackFactory: RemoteTrackFactory,
    private val agentOs: HMSAgentOs,
    private val isQaLink: IsQaLink,
    private val offlineAnalyticsPeerInfo: OfflineAnalyticsPeerInfo
) : ITransport {

    private var joinParameters: JoinParameters? = null
    /**
     * Set by connect and read with !! by retrySignalDisconnect to reopen the socket with the same
     * token, peer and endpoint; tearDownTransport sets it back to null.
     */
    private var connectParameters: ConnectParameters? = null

    /**
     * Supplied by connect and possibly null, so every start/end below goes through ?.;
     * tearDownTransport clears it, so each new connect must pass it again.
     */
    private var performanceMeasurement: PerformanceMeasurement? = null

    /**
     * True only while tearDownTransport runs; onApiChannelMessage drops data-channel notifications
     * while it is set.
     */
    internal var isTearDownInProgress = false

    /**
     * Becomes true only at the end of a successful join and is reset by tearDownTransport; the
     * retryScheduler callback uses it to tell a first connect apart from a recovery after joining.
     */
    private var hasJoined = false

    /**
     * True once the publish connection has finished an offer/answer exchange, either inside join
     * with an offer or on the first publish(tracks). It stops publish(tracks) from rebuilding the
     * connections and lets retrySignalDisconnect restart publish ICE.
     */
    private var isRenegotiationDone = false

    /**
     * Both are created only by initConnections; stats and teardown check isInitialized, but
     * publish, unpublish and the retry tasks read them directly and throw if they have not been
     * built yet.
     */
    internal lateinit var publishConnection: HMSPublishConnection
    internal lateinit var subscribeConnection: HMSSubscribeConnection

    /**
     * Read through state; setState is the only writer.
     */
    private var currentState = TransportState.Disconnected

    override val state: TransportState
        get() = currentState

    /**
     * Does not notify the observer; callers call observer.onStateChange themselves after this.
     * Moving into Failed from any other state launches tearDownTransport asynchronously, so
     * currentState is Failed first and teardown later sets it to Disconnected. A second Failed
     * while already Failed launches nothing.
     */
    internal fun setState(value: TransportState) {
        HMSLogger.d(TAG, "Transport state change: $currentState -> $value")
        if (value == TransportState.Failed && currentState != TransportState.Failed) {
            HMSCoroutineScope.launch { tearDownTransport() }
        }
        currentState = value
    }

    /**
     * The signal is added as an analytics transport once the socket opens in internalConnect and
     * removed again in tearDownTransport.
     */
    override val analyticsEventsService = AnalyticsEventsService(
        context,
        analyticsEventLevel,
        agentOs,
        HMSTransportAnalyticsIsQa(isQaLink),
        offlineAnalyticsPeerInfo
    )

    /**
     * Tracks currently published, checked with contains to skip duplicates. Every publish offer
     * carries the whole list as track notifications.
     */
    private var tracksToPublish = arrayListOf<HMSTrack>()
    /**
     * Remembered separately so unpublishScreenshare can find the track without the caller passing
     * it.
     */
    private var screenShareTrack: HMSTrack? = null

    /**
     * Assigned by connect; join checks isInitialized to decide whether it must connect first, and
     * initConnections reads it to configure both peer connections.
     */
    private lateinit var initConfig: InitConfig

    /**
     * Shared local stream for camera and microphone tracks, created lazily by getLocalTrackByType
     * and cleared by teardown so the next session gets a new one.
     */
    private var nativeStream: MediaStream? = null
    private var stream: HMSLocalStream? = null

    private val hmsPeerConnectionFactory: HMSPeerConnectionFactory =
        HMSPeerConnectionFactory(context, analyticsEventsService)
    /**
     * Makes initialize run once per transport; teardown does not reset it, so simulcast is fixed
     * by the first init config.
     */
    private var isHmsPeerConnectionFactoryInitialized = false

    /**
     * Holds at most one pending deferred per key, PUBLISH_RENEGOTIATION_CALLBACK_KEY or
     * SUBSCRIBE_RENEGOTIATION_CALLBACK_KEY. Storing a new entry replaces any entry already under
     * that key. Entries are removed before completion, so each deferred is completed once.
     */
    internal val callbacks = hashMapOf<String, TransportCallbackTriple>()

    // Before the first join, a recovered "Joined" state is reported as "Connected"
    internal val retryScheduler = RetryScheduler(analyticsEventsService) { newState, error ->
        if (!hasJoined && newState == TransportState.Joined) {
            setState(TransportState.Connected)
            observer.onStateChange(TransportState.Connected, error)
        } else {
            // After the first join, every state the scheduler reports, with its error, is applied
            // and forwarded unchanged.
            setState(newState)
            observer.onStateChange(newState, error)
        }
    }

    /**
     * These references are handed to retryScheduler.schedule. Each task returns false when its own
     * attempt failed, through a connect error or a timeout, and true otherwise.
     */
    private val retryPublishIceFailedTask: suspend () -> Boolean = ::retryPublishIceFailed

    internal val retrySignalDisconnectTask: suspend () -> Boolean = ::retrySignalDisconnect

    private val retrySubscribeIceFailedTask: suspend () -> Boolean = ::retrySubscribeIceFailed

    /**
     * Receives this transport, so socket events from the signal can reach the transport's state
     * and observer.
     */
    private val signalObserver = SignalObserver(this)

    /**
     * Signal interface, which facilitates communication with server.
     * */
    internal val signal: ISignal = JSONRpcSignal(signalObserver)

    /**
     * Receives callbacks from publishConnection Instance
     * */
    private val publishConnectionObserver: IPublishConnectionObserver =
        object : IPublishConnectionObserver {
            // Renegotiations started by WebRTC itself use plain publish constraints without ICE
            // restart and complete whatever publish callback is pending.
            override suspend fun onRenegotiationNeeded() {
                performPublishRenegotiation(MediaConstraintsFactory.makePublishOfferConstraints())
            }

            override suspend fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                HMSLogger.d(TAG, "[role=PUBLISH] onIceConnectionChange state :: $newState")

                // Only FAILED starts a retry; publish callbacks are completed by the renegotiation
                // itself, not by ICE reaching CONNECTED.
                if (newState == PeerConnection.IceConnectionState.FAILED) {
                    handleIceConnectionFailed(HMSConnectionRole.PUBLISH)
                }
            }
        }

    /**
     * Takes the pending publish callback out first, so it is completed exactly once even if a step
     * below throws. With no callback, the exchange still runs and a failure is only logged. Steps
     * are: create offer, set it locally, send it with the track list, and apply the server's
     * answer as remote description.
     */
    private suspend fun performPublishRenegotiation(constraints: MediaConstraints) {
        HMSLogger.d(TAG, "[role=PUBLISH] onRenegotiationNeeded START ⏰")
        val publishCallback = callbacks.remove(PUBLISH_RENEGOTIATION_CALLBACK_KEY)
        if (publishCallback == null) {
            HMSLogger.d(TAG, "[role=PUBLISH] onRenegotiationNeeded called without any callback")
        }
        try {
            val publishConnection = this.publishConnection
            //Start negotiation with server
            HMSLogger.d(TAG, "[role=PUBLISH] onRenegotiationNeeded: initiating renegotiation")

            val localDescription = publishConnection.createOffer(
                constraints
            )
            publishConnection.setLocalDescription(localDescription)
            // Built from the whole list, not only the changed track: with audio and video
            // published and a screenshare added, the offer carries three track entries.
            val publishTracksToUpdate = tracksToPublish.map {
                HMSNotifications.Track.from(it)
            }
            val sdkSessionDescription = publishConnection.signal.offer(
                HMSSessionDescription.from(localDescription),
                publishTracksToUpdate
            )
            publishConnection.setRemoteDescription(
                sdkSessionDescription.native()
            )
            HMSLogger.d(TAG, "[role=PUBLISH] onRenegotiationNeeded DONE ✅")
            publishCallback?.deferred?.complete(true)
        } catch (ex: Exception) {
            HMSLogger.e(TAG, "[role=PUBLISH] onRenegotiationNeeded FAILED ❌", ex)
            // Non-HMSException failures are wrapped as an Unknown PUBLISH error, so awaiting
            // callers always receive an HMSException.
            val error = if (ex is HMSException) {
                ex
            } else {
                ErrorFactory.GenericErrors.Unknown(
                    ErrorFactory.Action.PUBLISH,
                    ex.message ?: "Renegotiation of local offer with server failed",
                    ex
                )
            }
            // The error is passed to the waiting caller rather than rethrown, so the callback's
            // await is where a failure surfaces.
            publishCallback?.deferred?.completeExceptionally(error)
        }
    }

    /**
     * Receives callbacks from subscribeConnection Instance
     * */
    private val subscribeConnectionObserver: ISubscribeConnectionObserver =
        object : ISubscribeConnectionObserver {

            override suspend fun onApiChannelMessage(message: String) {
                // Notification dropped after disconnected.
                if (isTearDownInProgress || state == TransportState.Disconnected || state == TransportState.Failed) {
                    HMSLogger.w(TAG, "Ignoring $message as leave in progress")
                    return
                }
                // Each data-channel message must be a JSON object; Gson throws on malformed text,
                // and the exception leaves this callback without reaching the observer.
                val json = GsonUtils.gson.fromJson(message, JsonObject::class.java)
                observer.onNotification(json)
            }

            override suspend fun onTrackAdd(track: HMSTrack) {
                HMSLogger.i(TAG, "ISubscribeConnectionObserver: onTrackAdd trackId=${track.trackId}")
                observer.onTrackAdd(track)
            }

            override suspend fun onTrackRemove(track: HMSTrack) {
                HMSLogger.i(
                    TAG,
                    "ISubscribeConnectionObserver: onTrackRemove trackId=${track.trackId}"
                )
                observer.onTrackRemove(track)
            }

            override suspend fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                HMSLogger.d(TAG, "[role=SUBSCRIBE] onIceConnectionChange state :: $newState")
                when (newState) {
                    PeerConnection.IceConnectionState.CONNECTED -> {
                        // Reaching CONNECTED completes the subscribe callback registered by
                        // retrySubscribeIceFailed, which is how that task learns the ICE restart
                        // worked; removing it keeps a later CONNECTED from completing anything.
                        callbacks.remove(SUBSCRIBE_RENEGOTIATION_CALLBACK_KEY)?.deferred?.complete(
                            true
                        )
                    }
                    PeerConnection.IceConnectionState.FAILED -> {
                        handleIceConnectionFailed(HMSConnectionRole.SUBSCRIBE)
                    }
                    else -> {}
                }
            }

        }

    /**
     * With shouldSendOffer the connections are built fresh and the publish offer goes inside the
     * join request; without it only the join request is sent, and the connections are left for
     * publish(tracks) to build. Only HMSException failures produce a join analytics event before
     * being rethrown to join.
     */
    private suspend fun internalJoin(
        name: String,
        data: String,
        serverSideSubscribeDegradation: Boolean,
        shouldSendOffer: Boolean,
        simulcastEnabled: Boolean
    ) {
        val publishOfferConstraints = MediaConstraintsFactory.makePublishOfferConstraints()

        val joinStartedAt = Date()
        HMSLogger.i(TAG, "Joining with name=$name")
        try {
            if (shouldSendOffer) {
                initConnections()

                val publishConnection = this.publishConnection

                // Start negotiation with server
                HMSLogger.d(TAG, "join: Starting offer negotiation with server")

                val offer = publishConnection.createOffer(publishOfferConstraints)
                publishConnection.setLocalDescription(offer)

                val sdkSessionDescription = HMSSessionDescription.from(offer)

                val answer = measuredJoin(
                    name = name,
                    data = data,
                    serverSideSubscribeDegradation = serverSideSubscribeDegradation,
                    offer = sdkSessionDescription,
                    simulcastEnabled = simulcastEnabled
                )

                publishConnection.setRemoteDescription(answer.native())

                val remoteCandidates: List<IceCandidate> = publishConnection.candidates
                // The connection's stored candidate list is applied only after the answer, since
                // WebRTC accepts addIceCandidate only once a remote description is set.
                remoteCandidates.forEach { publishConnection.addIceCandidate(it) }

                HMSLogger.d(TAG, "join: Offer negotiation with server successful")
                // Marks the exchange done so the first publish(tracks) skips building connections
                // and running an initial renegotiation.
                isRenegotiationDone = true
            } else {
                measuredJoin(
                    name,
                    data,
                    serverSideSubscribeDegradation,
                    null,
                    simulcastEnabled = simulcastEnabled
                )
            }
        } catch (ex: HMSException) {
            // Records start and end time with the error; flush sends it right away, before join
            // turns the rethrown error into Failed.
            val joinErrored = AnalyticsEventFactory.join(joinStartedAt, Date(), ex)
            analyticsEventsService.queue(joinErrored).flush()
            throw ex
        }

        HMSLogger.i(TAG, "Join successful [name=$name]")
    }

    /**
     * The finally block ends JOIN_RESPONSE_TIME whether signal.join returns or throws, so the
     * timer is never left open. With a null offer the returned description is ignored by the
     * caller.
     */
    private suspend fun measuredJoin(
        name: String,
        data: String,
        serverSideSubscribeDegradation: Boolean,
        offer: HMSSessionDescription?,
        simulcastEnabled: Boolean
    ): HMSSessionDescription {
        performanceMeasurement?.start(EVENT_TYPE.JOIN_RESPONSE_TIME)
        try {
            return signal.join(
                name,
                data,
                serverSideSubscribeDegradation,
                offer,
                performanceMeasurement,
                simulcastEnabled
            )
        } finally {
            performanceMeasurement?.end(EVENT_TYPE.JOIN_RESPONSE_TIME)
        }
    }

    /**
     * Both connections share the factory, the signal and one HMSConfiguration built from
     * initConfig, so connect must have set initConfig first. Each call builds new objects and
     * reassigns both properties.
     */
    private fun initConnections() {
        val config = HMSConfiguration.from(initConfig)
        publishConnection = HMSPublishConnection(
            hmsPeerConnectionFactory.factory,
            signal,
            config,
            publishConnectionObserver
        )

        subscribeConnection = HMSSubscribeConnection(
            hmsPeerConnectionFactory.factory,
            signal,
            config,
            subscribeConnectionObserver,
            trackFactory
        )
    }

    /**
     * A track already in tracksToPublish is ignored, so a second call with the same track does
     * nothing; otherwise it is remembered for unpublishScreenshare and published with the
     * screen-share flag.
     */
    override suspend fun publishScreenshare(track: HMSTrack) {
        HMSLogger.d(TAG, "publish: screenshare track=$track STARTING")

        if (tracksToPublish.contains(track)) {
            return
        }

        screenShareTrack = track
        tracksToPublish.add(track)
        publish(track, true)
    }

    /**
     * The deferred is stored before addTransceiver, so it is in place when the renegotiation
     * started by that change looks it up. await rethrows the renegotiation error. Signal,
     * transceiver and update hook are attached only after success, so a failed publish leaves the
     * track without them. Any track that is not HMSLocalAudioTrack or HMSLocalVideoTrack fails the
     * cast.
     */
    private suspend fun publish(track: HMSTrack, isScreenShare: Boolean) {
        HMSLogger.d(TAG, "publish: track=$track STARTING")
        val callbackDeferred = CompletableDeferred<Boolean>()
        callbacks[PUBLISH_RENEGOTIATION_CALLBACK_KEY] =
            TransportCallbackTriple(callbackDeferred, HMSAction.Publish)

        val localStream = when (track.type) {
            HMSTrackType.AUDIO -> (track as HMSLocalAudioTrack).stream
            HMSTrackType.VIDEO -> (track as HMSLocalVideoTrack).stream
        }

        val transceiver = localStream.addTransceiver(publishConnection, track, isScreenShare)
        callbackDeferred.await()

        when (track.type) {
            HMSTrackType.AUDIO -> {
                (track as HMSLocalAudioTrack).also {
                    it.signal = signal
                    it.transceiver = transceiver
                    it.sendLocalUpdate = PublishAudioLocalUpdate(observer)
                }
            }
            HMSTrackType.VIDEO -> {
                (track as HMSLocalVideoTrack).also {
                    it.signal = signal
                    it.transceiver = transceiver
                    it.sendLocalUpdate = PublishVideoLocalUpdate(observer)
                }
            }
        }
        HMSLogger.d(TAG, "publish: trackId=${track.trackId} DONE")
    }

    /**
     * Links are cleared and video capture stopped before the sender is removed; removing it
     * triggers renegotiation, which completes the stored deferred, and await rethrows a failure.
     */
    private suspend fun unpublish(track: HMSTrack) {
        HMSLogger.d(TAG, "unpublish: track=$track STARTING")
        val callbackDeferred = CompletableDeferred<Boolean>()
        callbacks[PUBLISH_RENEGOTIATION_CALLBACK_KEY] =
            TransportCallbackTriple(callbackDeferred, HMSAction.Unpublish)

        val localStream = when (track.type) {
            HMSTrackType.AUDIO -> (track as HMSLocalAudioTrack).stream
            HMSTrackType.VIDEO -> (track as HMSLocalVideoTrack).stream
        }

        when (track.type) {
            HMSTrackType.AUDIO -> {
                (track as HMSLocalAudioTrack).also {
                    it.signal = null
                    it.transceiver = null
                    it.sendLocalUpdate = null
                }
            }
            HMSTrackType.VIDEO -> {
                (track as HMSLocalVideoTrack).also {
                    it.signal = null
                    it.transceiver = null
                    it.stopCapturing()
                    it.sendLocalUpdate = null
                }
            }
        }

        localStream.removeSender(publishConnection, track)
        callbackDeferred.await()
        HMSLogger.d(TAG, "unpublish: trackId=${track.trackId} DONE")
    }

    /**
     * Each role maps to its own failure category, ICE error and retry task; both pass true as the
     * third argument, whereas connect retries in scheduleRetry pass false.
     */
    private suspend fun handleIceConnectionFailed(role: HMSConnectionRole) {
        when (role) {
            HMSConnectionRole.PUBLISH -> {
                retryScheduler.schedule(
                    TransportFailureCategory.PublishIceConnectionFailed,
                    ErrorFactory.WebrtcErrors.ICEFailure(ErrorFactory.Action.PUBLISH),
                    true,
                    retryPublishIceFailedTask
                )
            }
            HMSConnectionRole.SUBSCRIBE -> {
                retryScheduler.schedule(
                    TransportFailureCategory.SubscribeIceConnectionFailed,
                    ErrorFactory.WebrtcErrors.ICEFailure(ErrorFactory.Action.SUBSCRIBE),
                    true,
                    retrySubscribeIceFailedTask
                )
            }
        }
    }

    /**
     * Order matters: fetch the init config, initialize the factory, open the socket, then register
     * the signal for analytics and flush queued events. Each timer is ended on both the success
     * and the failure path, so a thrown step never leaves INIT_CALL or WEB_SOCKET_CONNECT_TIME
     * open. Connected is set only after all steps succeed.
     */
    internal suspend fun internalConnect(
        token: String,
        endpoint: String,
        peerId: String
    ): InitConfig {
        HMSLogger.d(TAG, "connect: started ⏰")
        val initConfig: InitConfig
        try {
            performanceMeasurement?.start(EVENT_TYPE.INIT_CALL)
            initConfig = try {
                InitService.fetchInitConfig(
                    token,
                    agentOs = agentOs,
                    endpoint = endpoint
                )
            } catch (ex: Exception) {
                performanceMeasurement?.end(EVENT_TYPE.INIT_CALL)
                throw ex
            }
            performanceMeasurement?.end(EVENT_TYPE.INIT_CALL)
            // The factory is ready before the socket opens: the policy sent on open makes the local tracks.
            initHmsPeerConnection(initConfig)

            val headerEncoded = agentOs.getUserAgentUrlEncoded()
            performanceMeasurement?.start(EVENT_TYPE.WEB_SOCKET_CONNECT_TIME)
            // The socket URL is the init config endpoint plus a query; with peerId p1 and token
            // abc it reads <endpoint>?peer=p1&token=abc&<encoded user agent>.
            val preferableEndpoint =
                initConfig.endpoint + "?peer=$peerId&token=$token" + "&$headerEncoded"
            // First open signal
            try {
                signal.open(preferableEndpoint)
            } catch (ex: Exception) {
                performanceMeasurement?.end(EVENT_TYPE.WEB_SOCKET_CONNECT_TIME)
                throw ex
            }
            performanceMeasurement?.end(EVENT_TYPE.WEB_SOCKET_CONNECT_TIME)
            // These two timers start once the socket is open.
            performanceMeasurement?.start(EVENT_TYPE.POLICY_CHANGE)
            performanceMeasurement?.start(EVENT_TYPE.ROOM_STATE)
            // The cast requires the signal object to implement IAnalyticsTransport as well as
            // ISignal.
            analyticsEventsService.addTransport(signal as IAnalyticsTransport)
            analyticsEventsService.flush()
        } catch (ex: HMSException) {
            // Only HMSException is caught and logged; other exception types leave without this log
            // line.
            HMSLogger.d(TAG, "internalConnect:: failed ❌ [error=$ex]")
            throw ex
        }
        HMSLogger.d(TAG, "connect: successful ✅")

        setState(TransportState.Connected)
        observer.onStateChange(state)

        return initConfig
    }

    override fun isSocketConnectionOpen(): Boolean {
        return signal.isConnected
    }

    /**
     * Stores the parameters that retrySignalDisconnect reuses, then tries once. A failure that
     * shouldRetry rejects is rethrown at once; otherwise retryScheduler runs
     * HMSTransportConnectConfigTask, which can fill configRef. The result is configRef's value, or
     * else the previously stored initConfig, which throws if connect never succeeded before. The
     * count returned by scheduleRetry is recorded as CONNECT_RETRIES.
     */
    override suspend fun connect(
        token: String,
        endpoint: String,
        peerId: String,
        source: RetrySchedulerState,
        performanceMeasurement: PerformanceMeasurement?
    ): InitConfig {
        this.performanceMeasurement = performanceMeasurement
        val initConfig: InitConfig = try {
            connectParameters = ConnectParameters(token, peerId, endpoint)
            retryScheduler.state = source
            internalConnect(token, endpoint, peerId)
        } catch (ex: HMSException) {
            // Handle error
            val configRef = Ref.ObjectRef<InitConfig>()
            val category = TransportFailureCategory.SignalDisconnect
            val task: suspend () -> Boolean =
                HMSTransportConnectConfigTask(configRef, this, token, endpoint, peerId)::invoke

            if (!shouldRetry(ex)) {
                throw ex
            }

            val totalConnectRetries = scheduleRetry(ex, category, task)
            performanceMeasurement?.numberedValue(
                EVENT_TYPE.CONNECT_RETRIES,
                totalConnectRetries.toLong()
            )
            configRef.element ?: this.initConfig
        }

        this.initConfig = initConfig
        return initConfig
    }

    /**
     * Simulcast is on only if the server's enabled flags list the feature's server name; a missing
     * server configuration or flag list becomes empty, which means off.
     */
    private fun initHmsPeerConnection(connectConfig: InitConfig) {
        val enabledFlags = connectConfig
            .serverConfiguration
            ?.enabledFlags
            .orEmpty()
        val isSimulcastEnabled = enabledFlags.contains(Features.SIMULCAST.serverName)

        if (!isHmsPeerConnectionFactoryInitialized) {
            hmsPeerConnectionFactory.initialize(hmsTrackSettings, isSimulcastEnabled)
            isHmsPeerConnectionFactoryInitialized = true
        }
    }

    /**
     * Retries on exact codes 2003 and 1003, or when the decimal code starts with "5" or "429".
     * Traced: 5001 gives "5001", which starts with "5", so true; 4290 starts with "429", so true;
     * 4001 matches neither, so false.
     */
    private fun shouldRetry(ex: HMSException): Boolean {
        return ex.code in arrayOf(2003, 1003) ||
                ex.code.toString().startsWith("5") ||
                ex.code.toString().startsWith("429")
    }

    /**
     * The schedule limit is 500 ms for JoinAPIFailed and 60,000 ms for every other category;
     * connect always passes SignalDisconnect and so gets 60,000 ms. The Int returned by the
     * scheduler is passed back unchanged, and a final failure is logged and rethrown.
     */
    private suspend fun scheduleRetry(
        ex: HMSException,
        category: TransportFailureCategory,
        task: suspend () -> Boolean
    ): Int = try {
        val maxScheduleTime = if (category == TransportFailureCategory.JoinAPIFailed) {
            500L
        } else {
            60_000L
        }
        retryScheduler.schedule(category, ex, false, task, maxScheduleTime)
    } catch (error: HMSException) {
        HMSLogger.e(TAG, "Failed while retrying $category :: ${error.description}")

        throw error
    }

    override fun updateAnalyticsParams(
        token: String?,
        sessionId: String?,
        hmsPeer: HMSPeer?,
        hmsRoom: HMSRoom?
    ) {
        analyticsEventsService.updateAnalyticsParams(token, sessionId, hmsPeer, hmsRoom)
    }

    /**
     * A Failed transport is first reset to Disconnected so a new join is possible. Only
     * Disconnected, Reconnecting and Connected may proceed: a second join after success sees
     * Joined and throws AlreadyJoined. Only Disconnected moves to Connecting; Connected and
     * Reconnecting keep their state until the join finishes.
     */
    override suspend fun join(
        authToken: String,
        peerId: String,
        peerName: String,
        data: String,
        serverSideSubscribeDegradation: Boolean,
        shouldSendOffer: Boolean,
        endpoint: String,
        simulcastEnabled: Boolean
    ) {
        if (state == TransportState.Failed) {
            setState(TransportState.Disconnected)
        }

        retryScheduler.state = RetrySchedulerState.JOINED

        if (state !in arrayOf(
                TransportState.Disconnected,
                TransportState.Reconnecting,
                TransportState.Connected
            )
        ) {
            throw ErrorFactory.WebsocketMethodErrors.AlreadyJoined(
                ErrorFactory.Action.JOIN,
                "Cannot join a meeting in $state"
            )
        }

        if (state == TransportState.Disconnected) {
            setState(TransportState.Connecting)
            observer.onStateChange(state)
        }

        joinParameters =
            JoinParameters(
                authToken,
                peerId,
                peerName,
                data,
                endpoint,
                serverSideSubscribeDegradation,
            )

        HMSLogger.d(TAG, "join: started ⏰")

        // Connect first unless the signal is already open and the init config is known
        if (signal.isConnected && ::initConfig.isInitialized) {
            // Do nothing
        } else try {
            // On connect failure the error is logged to analytics under the JOINED scheduler
            // state, and the state moves to Failed, which starts teardown, before the error is
            // thrown.
            initConfig = connect(authToken, endpoint, peerId, performanceMeasurement = performanceMeasurement)
        } catch (error: HMSException) {
            HMSLogger.e(TAG, "join: failed ❌", error)
            val connectFailedEvent = AnalyticsEventFactory.connect(
                error,
                RetrySchedulerState.JOINED
            )
            analyticsEventsService.queue(connectFailedEvent).flush()
            changeStateAndThrowError(error)
        }
        try {
            internalJoin(peerName, data, serverSideSubscribeDegradation, shouldSendOffer, simulcastEnabled = simulcastEnabled)
            // PEER_LIST timing starts only after the join response has been handled.
            performanceMeasurement?.start(EVENT_TYPE.PEER_LIST)
        } catch (error: HMSException) {
            HMSLogger.e(TAG, "join: failed ❌", error)
            changeStateAndThrowError(error)
        }

        HMSLogger.d(TAG, "join: successful ✅")
        // hasJoined is set here, so from now on the scheduler callback forwards Joined unchanged.
        setState(TransportState.Joined)
        hasJoined = true
        observer.onStateChange(state)
    }

    @Throws(HMSException::class)
    private fun changeStateAndThrowError(error: HMSException) {
        setState(TransportState.Failed)
        throw error
    }

    /**
     * Returns at once when already Disconnected, so a second call does nothing. The scheduler is
     * reset first, then the remaining steps run in order. Connections are closed only if they were
     * built. Any exception in the close steps is logged and skips the rest of that try block. The
     * finally block always sets and reports Disconnected and clears the stream, flags and
     * measurement.
     */
    private suspend fun tearDownTransport() {
        if (state == TransportState.Disconnected) {
            return
        }

        HMSLogger.d(TAG, "tearDownTransport: START ⏰")

        isTearDownInProgress = true

        retryScheduler.reset()

        tracksToPublish.forEach {
            // Only unmuted local video tracks are told to stop capturing.
            if (it is HMSLocalVideoTrack && !it.isMute) {
                it.stopCapturing()
            }
        }

        joinParameters = null
        connectParameters = null

        // The signal is removed from analytics before signal.close below, so events are not routed
        // to a socket being closed.
        analyticsEventsService.removeTransport(signal as IAnalyticsTransport)

        tracksToPublish.clear()
        try {
            if (::publishConnection.isInitialized) {
                publishConnection.close()
            }

            if (::subscribeConnection.isInitialized) {
                subscribeConnection.close()
            }

            isRenegotiationDone = false
            trackFactory.close()
            signal.close()
        } catch (ex: Exception) {
            HMSLogger.e(TAG, "tearDownTransport: FAILED ❌", ex)
        } finally {
            setState(TransportState.Disconnected)
            observer.onStateChange(state)
            HMSLogger.d(TAG, "tearDownTransport: DONE ✅")
            stream = null
            nativeStream = null
            hasJoined = false
            isTearDownInProgress = false
            this.performanceMeasurement = null
        }
    }

    /**
     * The server is told through signal.leave before local teardown; notifyServer is passed
     * through unchanged.
     */
    override suspend fun leave(notifyServer: Boolean) {
        if (state == TransportState.Disconnected) {
            HMSLogger.e(TAG, "Ignoring leave() call, transport is already in disconnected state")
            return
        }

        signal.leave(notifyServer)
        tearDownTransport()
    }

    override suspend fun roleChangeRequest(forPeerId: String, toRoleName: String, force: Boolean) {
        // The signal method takes force before the role name, so the arguments are reordered here.
        signal.roleChangeRequest(forPeerId, force, toRoleName)
    }

    override suspend fun roleChangeAccept(token: String, toRoleName: String) {
        signal.roleChangeAccept(token, toRoleName)
    }

    /**
     * Audio requires RECORD_AUDIO and video requires CAMERA; the checker throws if the permission
     * is missing. Each new native track is added to the shared local stream and wrapped with
     * source "regular". Inside run, this is the audio or video settings object. When the matching
     * settings are null it returns null, logging only for video.
     */
    override suspend fun getLocalTrackByType(
        context: Context,
        hmsTrackSettings: HMSTrackSettings,
        hmsTrackType: HMSTrackType
    ): HMSTrack? {
        val permissionsChecker = HMSPermissionsChecker()

        // The local stream is created lazily on first use
        if (nativeStream == null || stream == null) {
            // A new stream ID is made each time the shared stream has to be built again, such as
            // after teardown cleared it.
            val streamId = IdHelper.makeStreamId()
            nativeStream = hmsPeerConnectionFactory.factory.createLocalMediaStream(streamId)
            stream = HMSLocalStream(nativeStream!!)
        }

        when (hmsTrackType) {
            HMSTrackType.AUDIO -> {
                hmsTrackSettings.audioSettings?.run {
                    permissionsChecker.checkPermissionAndThrowError(
                        context,
                        Manifest.permission.RECORD_AUDIO
                    )
                    val audioTrack = HMSStreamFactory.makeLocalAudioTrack(
                        hmsPeerConnectionFactory.factory,
                        hmsTrackSettings.audioSettings
                    )
                    nativeStream!!.addTrack(audioTrack)
                    return HMSLocalAudioTrack(stream!!, audioTrack, this, "regular")
                }
            }
            HMSTrackType.VIDEO -> {
                hmsTrackSettings.videoSettings?.run {
                    permissionsChecker.checkPermissionAndThrowError(
                        context,
                        Manifest.permission.CAMERA
                    )

                    val videoTrack = HMSStreamFactory.makeLocalVideoTrack(
                        hmsPeerConnectionFactory.factory,
                        disableAutoResize
                    )
                    nativeStream!!.addTrack(videoTrack)

                    val videoCapturer = HMSStreamFactory.makeLocalVideoCapturer(
                        context,
                        this,
                        analyticsEventsService
                    )

                    return HMSLocalVideoTrack(
                        stream!!,
                        videoTrack,
                        this,
                        videoCapturer,
                        "regular"
                    )
                }
                HMSLogger.e(TAG, "getLocalTrackByType :: Video Settings of HMSTrackSettings is null")
            }
        }

        return null
    }

    /**
     * Each call builds its own new local stream rather than using the shared camera stream, and
     * wraps the track with source "screen". It passes true where the camera path passes
     * disableAutoResize. HMSTransportScreenShareStopped passes the capturer's stop event to the
     * observer. Null video settings give a logged null.
     */
    override suspend fun getScreenShareTrack(
        context: Context,
        hmsTrackSettings: HMSTrackSettings,
        mediaProjectionPermissionResultData: Intent?,
        screenShareNotification: Notification?
    ): HMSTrack? {
        hmsTrackSettings.videoSettings?.run {

            val videoTrack = HMSStreamFactory.makeLocalVideoTrack(
                hmsPeerConnectionFactory.factory,
                true
            )
            val streamId = IdHelper.makeStreamId()
            val nativeMediaStream =
                hmsPeerConnectionFactory.factory.createLocalMediaStream(streamId)
            val stream = HMSLocalStream(nativeMediaStream)
            val screenCapturer = HMSStreamFactory.makeScreenShareCapturer(
                context,
                hmsPeerConnectionFactory.factory,
                mediaProjectionPermissionResultData,
                this,
                screenShareNotification,
                HMSTransportScreenShareStopped(observer)
            )

            return HMSLocalVideoTrack(
                stream,
                videoTrack,
                this,
                screenCapturer,
                "screen"
            )
        }
        HMSLogger.e(
            TAG,
            "getScreenShareTrack :: Video Settings of HMSTrackSettings is null"
        )
        return null
    }

    /**
     * Receives the factory wrapper itself, not its native factory, along with the mixing mode;
     * HMSTransportAudioShareStopped passes the stop event to the observer.
     */
    override fun getAudioShareCapturer(
        context: Context,
        mediaProjectionPermissionResultData: Intent?,
        audioMixingMode: AudioMixingMode,
        screenShareNotification: Notification?
    ): HMSCapturer {
        return HMSStreamFactory.makeAudioShareCapturer(
            context,
            hmsPeerConnectionFactory,
            audioMixingMode,
            mediaProjectionPermissionResultData,
            screenShareNotification,
            HMSTransportAudioShareStopped(observer)
        )
    }

    override fun setAudioMixingMode(audioMixingMode: AudioMixingMode) {
        hmsPeerConnectionFactory.setAudioMixingMode(audioMixingMode)
    }

    /**
     * If no exchange has happened yet, the connections are built and an initial renegotiation runs
     * with no callback registered, so its failure is only logged. Tracks are then published one by
     * one, each waiting for its own renegotiation. Traced: with tracksToPublish [a] and input [a,
     * v], only v is published and [v] is returned.
     */
    override suspend fun publish(tracks: Array<HMSTrack>): List<HMSTrack> {
        HMSLogger.v(TAG, "publish :: $tracks")
        if (!isRenegotiationDone) {
            initConnections()
            performPublishRenegotiation(MediaConstraintsFactory.makePublishOfferConstraints())
            isRenegotiationDone = true
        }

        val newlyPublishedTracks = arrayListOf<HMSTrack>()
        try {
            tracks.forEach {
                if (!tracksToPublish.contains(it)) {
                    tracksToPublish.add(it)
                    publish(it, false)
                    newlyPublishedTracks.add(it)
                }
            }
        } catch (error: HMSException) {
            analyticsEventsService.queue(
                AnalyticsEventFactory.publishFail(error)
            ).flush()
            throw error
        }

        return newlyPublishedTracks
    }

    /**
     * Each track is removed from the list and then unpublished one at a time, with no membership
     * check first.
     */
    override suspend fun unpublish(tracks: Array<HMSTrack>) {
        tracks.forEach {
            tracksToPublish.remove(it)
            unpublish(it)
        }
    }

    /**
     * Without a recorded screenshare track, it logs and returns instead of throwing.
     */
    override suspend fun unpublishScreenshare() {
        val track = screenShareTrack
        if (track == null) {
            HMSLogger.e(TAG, "No screenshare track present to unpublish")
            return
        }
        tracksToPublish.remove(track)
        unpublish(track)
        screenShareTrack = null
    }

    override suspend fun sendMessage(params: HMSParams) {
        signal.sendMessage(params)
    }

    /**
     * Before the connections exist both stats calls return null rather than throwing.
     */
    override suspend fun getPublishPacketStats(): RTCStatsReport? {
        return if (::publishConnection.isInitialized) {
            publishConnection.getStats()
        } else null
    }

    override suspend fun getSubscribePacketStats(): RTCStatsReport? {
        return if (::subscribeConnection.isInitialized) {
            subscribeConnection.getStats()
        } else null
    }

    override suspend fun removePeerRequest(peerId: String, reason: String) {
        signal.removePeer(peerId, reason)
    }

    /**
     * Returns the signal's result unchanged.
     */
    override suspend fun endRoom(reason: String, lock: Boolean): Boolean {
        return signal.endRoom(reason, lock)
    }

    override suspend fun changeTrackState(hmsTrack: HMSTrack, peerId: String, mute: Boolean) {
        signal.changeTrackState(hmsTrack, peerId, mute)
    }

    override suspend fun changeTrackState(mute: Boolean, type: HMSTrackType?, source: String?, roles: List<String>?, requestedBy: String) {
        signal.changeTrackState(mute, type, source, roles, requestedBy)
    }

    override suspend fun startRtmpOrRecording(config: HMSRecordingConfig) {
        signal.startRtmpOrRecording(config)
    }

    override suspend fun startHLSStreaming(config: HMSHLSConfig?) {
        signal.startHLSStreaming(config)
    }

    override suspend fun stopHLSStreaming(config: HMSHLSConfig?) {
        signal.stopHLSStreaming(config)
    }

    override suspend fun stopRtmpAndRecording() {
        signal.stopRtmpAndRecording()
    }

    override suspend fun changeName(name: String) {
        signal.changeName(name)
    }

    override suspend fun changeMetadata(metadata: String) {
        signal.changeMetadata(metadata)
    }

    override suspend fun getSessionMetadata(): SessionMetadataResult {
        return signal.getSessionMetadata()
    }

    override suspend fun changeSessionMetadata(metadata: String?) {
        signal.changeSessionMetadata(metadata)
    }

    /**
     * Does nothing and returns true when publish ICE is already CONNECTED. Otherwise it stores a
     * RestartIce callback and runs renegotiation with ICE-restart constraints.
     * performPublishRenegotiation removes and completes that callback before returning, so await
     * returns at once or rethrows the wrapped error.
     */
    private suspend fun retryPublishIceFailed(): Boolean {
        val connection = publishConnection
        val iceState = connection.iceConnectionState
        if (iceState != PeerConnection.IceConnectionState.CONNECTED) {
            // if Ice is not connected create new offer
            val callbackDeferred = CompletableDeferred<Boolean>()
            callbacks[PUBLISH_RENEGOTIATION_CALLBACK_KEY] =
                TransportCallbackTriple(callbackDeferred, HMSAction.RestartIce)
            val constraints = MediaConstraintsFactory.makeIceRestartPublishOfferConstraints()
            performPublishRenegotiation(constraints)
            callbackDeferred.await()
        }
        return true
    }

    /**
     * Reopens the socket only if it is down, closing it first and reusing the stored parameters;
     * an HMSException marks this attempt failed. It needs connectParameters from connect, which
     * teardown clears. Without a finished publish exchange, or with publish ICE CLOSED, the
     * reconnect result is returned as is. Otherwise a failed reconnect returns false and a
     * successful one continues with the publish ICE retry.
     */
    private suspend fun retrySignalDisconnect(): Boolean {
        var shouldNextRetry = true
        if (!signal.isConnected) {
            try {
                signal.close()
                val connectParams = connectParameters!!
                internalConnect(
                    connectParams.token,
                    connectParams.endpoint,
                    connectParams.peerId
                )
            } catch (ex: HMSException) {
                shouldNextRetry = false
            }
        }

        if (!isRenegotiationDone) {
            return shouldNextRetry
        }

        val publishedIceState = publishConnection.iceConnectionState
        return if (publishedIceState == PeerConnection.IceConnectionState.CLOSED) {
            shouldNextRetry
        } else if (shouldNextRetry) {
            retryPublishIceFailedTask()
        } else {
            false
        }
    }

    /**
     * The subscribe side sends no offer here. It stores a RestartIce callback and waits up to
     * 60,000 ms, through HMSTransportRetryIceAwait, for subscribe ICE to reach CONNECTED. On
     * timeout the callback is removed so a late CONNECTED finds nothing, and false is returned.
     * Already CONNECTED gives true without waiting.
     */
    private suspend fun retrySubscribeIceFailed(): Boolean {
        var shouldNextRetry = true
        HMSLogger.v(
            TAG,
            "retrySubscribeIceFailedTask: Subscribe IceState=${subscribeConnection.iceConnectionState}"
        )

        if (subscribeConnection.iceConnectionState != PeerConnection.IceConnectionState.CONNECTED) {
            val callbackDeferred = CompletableDeferred<Boolean>()
            callbacks[SUBSCRIBE_RENEGOTIATION_CALLBACK_KEY] =
                TransportCallbackTriple(callbackDeferred, HMSAction.RestartIce)
            try {
                withTimeout(60_000L) {
                    HMSTransportRetryIceAwait(callbackDeferred)()
                }
            } catch (error: TimeoutCancellationException) {
                callbacks.remove(SUBSCRIBE_RENEGOTIATION_CALLBACK_KEY)
                shouldNextRetry = false
            }
        }
        return shouldNextRetry
    }
    companion object {
        private const val TAG = "HMSTransport"
        /**
         * These two keys are the only ones used in callbacks, so each side has at most one pending
         * renegotiation or ICE wait at a time.
         */
        private const val PUBLISH_RENEGOTIATION_CALLBACK_KEY = "publish-renegotiation-callback"
        private const val SUBSCRIBE_RENEGOTIATION_CALLBACK_KEY = "subscribe-renegotiation-callback"
    }
}
