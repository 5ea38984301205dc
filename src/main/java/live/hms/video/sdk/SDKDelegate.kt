/*
 * Runs one conferencing session. It turns server notifications and transport callbacks into store
 * changes and listener callbacks, and it drives preview, join, leave, local tracks, screen and
 * audio sharing, and room actions. A notification is parsed by HMSNotifications.from and handed to
 * the manager for its method name. The manager updates the shared SDKStore and returns SDKUpdate
 * values, which fireUpdates passes to the update listener or, for some kinds, the preview
 * listener. Join works in two steps: join stores the config and listeners, then the next handled
 * policy sends the transport join and calls onJoinSuccess. Leave tears down the transport and
 * resets every session flag on the main thread, so a later preview or join starts from scratch.
 */
package live.hms.video.sdk

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.google.gson.JsonObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import live.hms.video.audio.BluetoothErrorType
import live.hms.video.audio.HMSAudioManager
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.degredation.WebRtcStatsMonitor
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.connection.stats.quality.HMSNetworkObserver
import live.hms.video.connection.subscribe.RemoteTrackFactory
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.IDegradationAnalytics
import live.hms.video.media.capturers.HMSCapturer
import live.hms.video.media.settings.HMSLogSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoResolution
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.streams.HMSStreamFactory
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.managers.ActiveSpeakerManager
import live.hms.video.sdk.managers.BroadcastManager
import live.hms.video.sdk.managers.DegradationRunState
import live.hms.video.sdk.managers.HLSUpdateManager
import live.hms.video.sdk.managers.InitialPeerListManager
import live.hms.video.sdk.managers.OnPeerJoinManager
import live.hms.video.sdk.managers.OnPeerLeaveManager
import live.hms.video.sdk.managers.OnPeerNetworkUpdateManager
import live.hms.video.sdk.managers.OnPeerRemovedManager
import live.hms.video.sdk.managers.OnPeerUpdateManager
import live.hms.video.sdk.managers.OnPolicyChangeManager
import live.hms.video.sdk.managers.OnRoleChangeRequestManager
import live.hms.video.sdk.managers.OnTrackAddManager
import live.hms.video.sdk.managers.OnTrackRemoveManager
import live.hms.video.sdk.managers.OnTrackUpdateManager
import live.hms.video.sdk.managers.ReconnectPeerListManager
import live.hms.video.sdk.managers.RecordingUpdateManager
import live.hms.video.sdk.managers.RtmpUpdateManager
import live.hms.video.sdk.managers.TrackDegradationManager
import live.hms.video.sdk.managers.TrackUpdateRequestedManager
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.managers.local.muteonphonecall.MuteOnPhoneCallManager
import live.hms.video.sdk.managers.local.muteonphonecall.helpers.audioFocusFlow
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.FrameworkInfo
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSMessageRecipient
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.PerformanceMeasurement
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.signal.init.InitConfig
import live.hms.video.transport.HMSTransport
import live.hms.video.transport.ITransport
import live.hms.video.transport.ITransportObserver
import live.hms.video.transport.IsQaLink
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSAgentOs
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSUtils
import live.hms.video.utils.LogUtils
import live.hms.video.utils.MicrophoneUtils
import org.webrtc.Size

/**
 * Main Listener to which gives out subsequent [HMSUpdateListener.onAdd] and [HMSUpdateListener.onRemove].
 */
typealias IDataStoreSubscribeListener = (SDKUpdate) -> Unit

/**
 * Holds the state and collaborators of one SDK session. hmsConfig is lateinit and throws if it is
 * read before join assigns it.
 */
internal class SDKDelegate(
    private val applicationContext: Context,
    private val hmsTrackSettings: HMSTrackSettings,
    private val hmsLogSettings: HMSLogSettings,
    internal val store: SDKStore,
    analyticsEventLevel: HMSAnalyticsEventLevel,
    private val frameworkInfo: FrameworkInfo,
) : SDKOperations, CoroutineScope {
    // Peer info passed to offline analytics.
    val offlineAnalyticsPeerInfo = OfflineAnalyticsPeerInfo()

    /**
     * Closed by join and by leaveMeeting. speedTestNotification cancels the preview early warning
     * once this test reports a download speed.
     */
    internal val previewSpeedTestUseCase = SpeedTestUseCase()

    // Whether subscribe track degradation is currently active
    internal val degradationActive: AtomicBoolean = AtomicBoolean(false)

    /**
     * This is lazy because transportLayer is lazy and declared further down. The first start or
     * end call creates the transport if nothing has created it yet.
     */
    internal val performanceMeasurement by lazy {
        PerformanceMeasurement(transportLayer.analyticsEventsService)
    }

    /**
     * The generator writes restoration events into the transport's analytics queue; flush sends
     * what is queued. Both methods read transportLayer only when they are called, never while this
     * field is built.
     */
    internal val subscribeDegradationAnalyticsGenerator = SubscribeDegradationAnalyticsGenerator(
        object : IDegradationAnalytics {
            override fun restoration(
                eventTime: Long,
                trackId: String,
                degradedAt: Long,
                durationDegraded: Long,
                hidden: Boolean
            ) {
                transportLayer.analyticsEventsService.queue(
                    AnalyticsEventFactory.restoration(eventTime, trackId, degradedAt, durationDegraded, hidden)
                )
            }

            override fun flush() {
                transportLayer.analyticsEventsService.flush()
            }
        }
    )

    /**
     * The lambda reads degradationActive at each call, so CentralTrackStatus sees the value that
     * TrackDegradationManager writes through its callback, not a copy taken at construction.
     */
    internal val centralTrackStatus = CentralTrackStatus(
        subscribeDegradationAnalyticsGenerator,
    ) { degradationActive.get() }
    /**
     * Passed into HMSTransport below, so remote tracks the transport creates share the same
     * CentralTrackStatus as degradation handling.
     */
    internal val trackFactory = RemoteTrackFactory(centralTrackStatus)

    /**
     * This is the only path from the transport back into the delegate. Server notifications,
     * remote track add/remove, state changes, non-fatal errors, share stop requests and local mute
     * changes all end in fireUpdates or a listener call.
     */
    private val transportObserver = object : ITransportObserver {
        override fun onNotification(message: JsonObject) {
            HMSLogger.v(TAG, "onNotification :: $message")

            // The method name selects both the parser in HMSNotifications.from and the branch of
            // the when below, so the two must agree for the casts in each branch to hold.
            val method = message.get("method").asString

            val params = HMSNotifications.from(
                method,
                message.get("params").asJsonObject
            )
            // Unsupported notifications are dropped before the transport-state check, so they are
            // only logged, whatever the state.
            if (params is HMSNotifications.Unsupported) {
                HMSLogger.w(TAG, "Ignoring unsupported notification: $message")
                return
            }
            // While the last reported transport state is Failed, every supported notification is
            // dropped until onStateChange records a new state.
            if (transportState == TransportState.Failed) {
                HMSLogger.w(
                    TAG,
                    "Ignoring notification as transport layer has failed & maybe in progress"
                )
                return
            }

            HMSLogger.d(TAG, "method=$method params=$params")

            // Each branch returns the SDKUpdate list that fireUpdates dispatches at the end. An
            // empty list means the branch dispatches nothing now or dispatches later itself.
            val updates = when (method) {
                "room-state" -> {
                    // Before join, room-state goes through the reconnect peer-list manager, the
                    // same one peer-list uses while reconnecting. After join, it yields no
                    // updates.
                    if (hasJoined) {
                        // Room state is only applied to the store before join
                        listOf()
                    } else {
                        reconnectPeerListManager.manage(params as HMSNotifications.PeerList).also {
                            performanceMeasurement.end(EVENT_TYPE.ROOM_STATE)
                        }
                    }
                }
                "peer-list" -> {
                    // The flag is set by onStateChange on the first Reconnecting state, so a peer
                    // list received during reconnection goes to the manager that can also remove
                    // and update peers and tracks.
                    if (isReconnecting) {
                        reconnectPeerListManager.manage(params as HMSNotifications.PeerList)
                    } else {
                        // The first peer list after join goes to the initial manager. It also ends
                        // the PEER_LIST measurement, records the room's session id in analytics,
                        // and starts the onJoin delivery.
                        initialPeerListManager.manage(params as HMSNotifications.PeerList)
                            .also {
                                performanceMeasurement.end(EVENT_TYPE.PEER_LIST)

                                // Only the session id and room are passed here. The auth token and
                                // peer arguments are null because join and preview already
                                // supplied them.
                                transportLayer.updateAnalyticsParams(
                                    null,
                                    store._room?.sessionId,
                                    null,
                                    store._room,
                                )
                                // onJoin is delivered from a launched coroutine, not inline, so it
                                // is not ordered against the updates fired at the end of this
                                // method.
                                onPeerListNotificationHandled()
                            }
                    }
                }
                "on-peer-update" -> {
                    onPeerUpdateManager.manage(params as HMSNotifications.Peer)
                }
                "on-track-update" -> {
                    onTrackUpdateManager.manage(params as HMSNotifications.TrackMetadata)
                }
                "on-track-add" -> {
                    onTrackAddManager.manage(params as HMSNotifications.TrackMetadata)
                }
                "on-peer-leave" -> {
                    onPeerLeaveManager.manage(params as HMSNotifications.PeerLeave)
                }
                "on-role-change-request" -> {
                    onRoleChangeRequestManager.manage(params as HMSNotifications.OnRoleChangeRequest)
                }
                "on-connection-quality-update" -> {
                    onPeerNetworkUpdateManager.manage(params as HMSNotifications.PeerNetworkInfoList)
                }
                "on-broadcast" -> {
                    broadcastManager.manage(params as HMSNotifications.OnBroadcast)
                }
                "active-speakers" -> {
                    activeSpeakerManager.manage(params as HMSNotifications.SpeakerList)
                }
                "on-track-update-request" -> {
                    onTrackUpdateRequestedManager.manage(params as HMSNotifications.TrackUpdateRequest)
                }
                "on-policy-change" -> {
                    // Policy handling runs asynchronously and yields no immediate updates; they
                    // are fired by onPolicyChangeHandled once the local tracks follow the policy.
                    HMSCoroutineScope.launch {
                        val policy = params as HMSNotifications.PolicyChange
                        // Compared before the manager replaces the stored role.
                        val videoTrackUnpublishRequired = checkIfLocalVideoTrackRequiresUnPublish(policy)
                        // The manager stores the new policy and role. The unpublish check above
                        // must already have compared the old role against the incoming one.
                        val policyUpdates = onPolicyChangeManager.manage(policy)
                        // This removes the video track when the simulcast layers change.
                        // onPolicyChangeHandled then finds videoTrack null and initLocalTracks
                        // creates a new one with the new role's settings, restoring the saved mute
                        // state.
                        unPublishVideoTrackOnlyIfSimulcastPolicy(videoTrackUnpublishRequired)
                        onPolicyChangeHandled(policyUpdates)
                    }
                    // The branch returns nothing so the outer fireUpdates is a no-op. The policy
                    // updates are fired later by onPolicyChangeHandled.
                    listOf()
                }
                "on-peer-leave-request" -> {
                    /**
                     * Server asks the client to do the peerRequest
                     */
                    onPeerRemovedManager.manage(params as HMSNotifications.PeerRemoved)
                }
                "on-record-start" -> {
                    onRecordingUpdateManager.manage(params as HMSNotifications.RecordingStateChangeNotification.Start)
                }
                "on-record-stop" -> {
                    onRecordingUpdateManager.manage(params as HMSNotifications.RecordingStateChangeNotification.Stop)
                }
                "on-rtmp-start" -> {
                    onRtmpUpdateManager.manage(params as HMSNotifications.RtmpUpdatedNotification.Start)
                }
                "on-rtmp-stop" -> {
                    onRtmpUpdateManager.manage(params as HMSNotifications.RtmpUpdatedNotification.Stop)
                }
                "on-hls-stop" -> {
                    // HLS start and stop share one notification type. The started flag is set from
                    // the method name before the manager reads it.
                    onHLSUpdateManager.manage(
                        (params as HMSNotifications.HLSStateChangeNotification).apply {
                            started = false
                        }
                    )
                }
                "on-hls-start" -> {
                    onHLSUpdateManager.manage(
                        (params as HMSNotifications.HLSStateChangeNotification).apply {
                            started = true
                        }
                    )
                }
                "on-change-track-mute-state-request" -> {
                    onTrackUpdateRequestedManager.manage(params as HMSNotifications.ChangeTrackMuteRequest)
                }
                "on-track-layer-update" -> {
                    onTrackLayerUpdateManager.manage(params as HMSNotifications.OnTrackLayerUpdate)
                }
                else -> {
                    // A method that HMSNotifications.from accepts but that has no branch here is
                    // logged as an error and produces no updates.
                    HMSLogger.e(
                        TAG,
                        "Ignoring unknown method=${message.get("method").asString} received"
                    )
                    listOf()
                }
            }
            // Runs synchronously on the thread that delivered the notification, after the manager
            // has already changed the store.
            fireUpdates(updates)
        }

        // Media-level track events from the transport use the same manager as the on-track-add
        // notification, through the overload that takes an HMSTrack.
        override fun onTrackAdd(track: HMSTrack) {
            HMSLogger.d(TAG, "onTrackAdd received :: $track")
            val updates = onTrackAddManager.manage(track)
            fireUpdates(updates)
        }

        override fun onTrackRemove(track: HMSTrack) {
            HMSLogger.d(TAG, "onTrackRemove received :: $track")
            val updates = onTrackRemoveManager.manage(track)
            fireUpdates(updates)
        }

        // Transitions are compared against isReconnecting, not against the previous
        // transportState, so the recorded state only controls notification filtering and
        // stopScreenshare.
        override fun onStateChange(state: TransportState, error: HMSException?) {
            HMSLogger.d(TAG, "onStateChange :: $state")

            when (state) {
                TransportState.Joined -> {
                    // A Joined state while reconnecting counts as recovery: the app is told and
                    // degradation monitoring resumes. isReconnecting is cleared on every Joined.
                    if (isReconnecting) {
                        hmsUpdateListener?.onReconnected()
                        trackDegradationManager.setDegradationRunState(DegradationRunState.RUNNING)
                    }
                    isReconnecting = false
                }
                TransportState.Reconnecting -> {
                    // Repeated Reconnecting states notify the listener and pause degradation only
                    // once. The transport must supply a non-null error with Reconnecting because
                    // of the !!.
                    if (!isReconnecting) {
                        isReconnecting = true
                        hmsUpdateListener?.onReconnecting(error!!)
                        trackDegradationManager.setDegradationRunState(DegradationRunState.PAUSED)
                    }
                }
                TransportState.Failed -> {
                    // Failed also needs a non-null error. Both listeners are told before the
                    // launched coroutine leaves the session without notifying the server.
                    hmsUpdateListener?.onError(error!!)
                    hmsPreviewListener?.onError(error!!)
                    HMSCoroutineScope.launch {
                        onStateChangeFailure()
                    }
                }
                else -> {}
            }
            /**
             * Notifications are ignored while the state is Failed
             */
            transportState = state
        }

        // Goes only to errorListener, which is the preview listener during preview (set only if
        // not joined) and the update listener after join.
        override fun onNonFatalError(error: HMSException) {
            errorListener?.onError(error)
        }

        // A server-side request to stop sharing. The result callbacks are empty, and
        // stopScreenshare itself does nothing but log and report an error unless the transport is
        // Joined.
        override fun onStopScreenshare() {
            stopScreenshare(object : HMSActionResultListener {
                override fun onError(error: HMSException) {}

                override fun onSuccess() {}
            })
        }

        override fun onStopAudioshare() {
            stopAudioshare(object : HMSActionResultListener {
                override fun onError(error: HMSException) {}

                override fun onSuccess() {}
            })
        }

        // SDKUpdate.trackMuteUpdate may return null, and then nothing is fired.
        override fun onTrackMuteChange(localTrack: HMSLocalTrack) {
            SDKUpdate.trackMuteUpdate(localTrack, store)?.also {
                fireUpdates(listOf(it))
            }
        }
    }

    /**
     * Updated from the config at the start of both preview and join, before the transport makes
     * any request for that session.
     */
    private val isQalink = IsQaLink()

    /**
     * Bluetooth problems met by the audio manager reach the app as non-fatal errors.
     */
    private val connectivityEventNotifier = ConnectivityEventNotifier { errorListener }

    /**
     * Lazy, but it is created during construction anyway, because WebRtcStatsMonitor below
     * receives it eagerly. That works only because transportObserver, trackFactory, isQalink and
     * offlineAnalyticsPeerInfo are declared above this point; moving them below the monitor would
     * hand HMSTransport uninitialized values.
     */
    internal val transportLayer: ITransport by lazy {
        HMSTransport(
            applicationContext,
            transportObserver,
            analyticsEventLevel,
            hmsTrackSettings,
            trackFactory,
            HMSAgentOs(frameworkInfo, SignatureChecker(applicationContext)),
            isQalink,
            offlineAnalyticsPeerInfo
        )
    }
    /**
     * Written only at the end of onStateChange. It is read by the notification filter and by
     * stopScreenshare, which needs Joined.
     */
    internal var transportState: TransportState = TransportState.Disconnected

    /**
     * Created on first use. It is started by startAudioManager for WebRTC peers and stopped by
     * onPolicyChangeHandled for other peers and by teardown.
     */
    internal val hmsAudioManager by lazy {
        HMSAudioManager(applicationContext, transportLayer.analyticsEventsService)
    }

    /**
     * Set by join and cleared by teardown. fireUpdates sends most update kinds only here.
     */
    internal var hmsUpdateListener: HMSUpdateListener? = null
    /**
     * Cleared by onJoinSuccess, so peer and room updates stop falling back to the preview
     * callbacks once the session has joined.
     */
    internal var hmsPreviewListener: HMSPreviewListener? = null
    /**
     * Receives non-fatal transport errors and publish failures. preview or join sets it, and
     * teardown clears it.
     */
    internal var errorListener: IErrorListener? = null


    /**
     * Every manager below shares the same store. Each one applies one kind of notification to it
     * and returns the resulting SDKUpdate list.
     */
    private val activeSpeakerManager = ActiveSpeakerManager(store)
    private val broadcastManager = BroadcastManager(store)
    private val onPeerJoinManager = OnPeerJoinManager(store)
    private val onPeerLeaveManager = OnPeerLeaveManager(store)
    private val onPolicyChangeManager = OnPolicyChangeManager(store, offlineAnalyticsPeerInfo)
    private val onRoleChangeRequestManager = OnRoleChangeRequestManager(store)
    private val onPeerUpdateManager = OnPeerUpdateManager(store)
    private val onPeerNetworkUpdateManager = OnPeerNetworkUpdateManager(store)
    private val onTrackAddManager = OnTrackAddManager(store)

    private val onTrackRemoveManager = OnTrackRemoveManager(store)

    private val onTrackUpdateManager = OnTrackUpdateManager(store)
    private val onPeerRemovedManager = OnPeerRemovedManager(store)
    private val onTrackUpdateRequestedManager = TrackUpdateRequestedManager(store)
    private val onRecordingUpdateManager = RecordingUpdateManager(store)
    private val onRtmpUpdateManager = RtmpUpdateManager(store)
    private val onHLSUpdateManager = HLSUpdateManager(store)
    private val onTrackLayerUpdateManager = TrackLayerUpdateManager(store)

    /**
     * The initial peer list reuses the join and track-add managers, so each peer and track in the
     * list yields the same updates as an individual notification would.
     */
    private val initialPeerListManager = InitialPeerListManager(
        store, onTrackAddManager, onPeerJoinManager
    )

    /**
     * The reconnect manager gets the add, remove, join, leave and update managers so it can bring
     * the store in line with a full peer list.
     */
    private val reconnectPeerListManager = ReconnectPeerListManager(
        store,
        onTrackAddManager,
        onTrackRemoveManager,
        onPeerJoinManager,
        onPeerLeaveManager,
        onTrackUpdateManager,
        onPeerUpdateManager

    )

    /**
     * Becomes true only in onJoinSuccess; onJoinError and teardown reset it. It decides how
     * room-state is handled, whether preview replaces errorListener, whether join is rejected, and
     * whether the stats observers run.
     */
    internal var hasJoined = false

    /**
     * Guards the reconnect callbacks so onReconnecting fires once per outage. It also sends
     * peer-list notifications to the reconnect manager.
     */
    private var isReconnecting = false

    /**
     * The stats poller runs on its own Default-dispatcher scope. Both degradation handling and the
     * shared statsFlow below read its flow.
     */
    private val webrtcStatsMonitor = WebRtcStatsMonitor(
        transportLayer,
        coroutineScope = CoroutineScope(Dispatchers.Default),
    )

    /**
     * Reads raw stats, reports track changes through fireUpdates, and reports whether degradation
     * is active through the last lambda into degradationActive.
     */
    internal val trackDegradationManager = TrackDegradationManager(
        store,
        webrtcStatsMonitor.flow,
        centralTrackStatus,
        { updates -> this.fireUpdates(updates) },
        subscribeDegradationAnalyticsGenerator,
    ) { degradationActive.set(it) }

    /**
     * With WhileSubscribed and no stop timeout, the upstream is collected only while at least one
     * observer collects. onSubscription turns extra stats on when sharing starts, and onCompletion
     * turns them off when the last collector leaves. Each observer coming and going toggles
     * collection once per start or stop of sharing, not per collector.
     */
    private val statsFlow: SharedFlow<StatsBundle> = webrtcStatsMonitor.flow.onSubscription {
        webrtcStatsMonitor.allowExtraStatsCollection(true)
    }.onCompletion {
        webrtcStatsMonitor.allowExtraStatsCollection(false)
    }.shareIn(
        scope = CoroutineScope(Dispatchers.Default),
        started = SharingStarted.WhileSubscribed()
    )

    /**
     * Both observers share statsFlow. The hasJoined lambda is read live, so their output depends
     * on the current join state rather than the state at construction.
     */
    private val networkObserverUseCase = NetworkObserverUseCase(
        statsFlow,
        store
    ) { hasJoined }
    private val rtcStatsObserverUseCase = RtcStatsObserverUseCase(
        statsFlow,
        store
    ) { hasJoined }

    /**
     * Built on the first onJoinSuccess. Creating it forces the audio manager, whose audio-focus
     * flow it watches.
     */
    private val muteOnPhoneCalManager by lazy {
        MuteOnPhoneCallManager(
            store,
            hmsAudioManager.audioFocusFlow(transportLayer.analyticsEventsService)
        )
    }


    /**
     * Cancelled by join, leaveMeeting and speedTestNotification, so the preview warning cannot
     * fire once any of them runs.
     */
    internal var lowSpeedDuringPreviewEarlyWarning : Deferred<Unit>? = null
    internal var initConfig: InitConfig? = null

    /**
     * Null means the new video track keeps its default mute state. It is set when a simulcast
     * policy change removes the video track, and only teardown clears it, so every video track
     * created later in the session gets the saved state.
     */
    internal var isLastLocalVideoTrackMuted: Boolean? = null

    internal var audioManagerDeviceChangeListener: HMSAudioManager.AudioManagerDeviceChangeListener? = null

    /**
     * Set when audio sharing starts. stopAudioShareSuspend drops it, while stopAudioshare only
     * stops it.
     */
    private var audioShareCapturer: HMSCapturer? = null

    /**
     * Makes onPreview fire at most once per preview. preview and teardown reset it.
     */
    internal var isPreviewListenerCalled = false
    /**
     * When true, the join and publishing follow the local peer's isWebrtcPeer. When false, the
     * peer always joins as a WebRTC peer.
     */
    internal var nonWebRTCDisableOffer :Boolean = false

    /**
     * It is lateinit and must be assigned before it is read.
     */
    lateinit var hmsConfig: HMSConfig

    /**
     * Set to true once a policy change has been handled.
     */
    var isOnPolicyChangeHandled = false

    /**
     * Whether current peer is sharing screen
     */
    var isScreenShared = false

    /**
     * Whether current peer is sharing audio
     */
    var isAudioShared = false

    /**
     * Whether to switch subscribe degradation on SDK level.
     */
    var sssd = false

    /**
     * True while the first join is waiting for the policy; once the policy arrives
     * the join is sent over the transport and this is set back to false.
     */
    var waitingForPolicyToJoin = false

    /**
     * Stored on the active speaker manager, which is the component that produces the audio level
     * callbacks.
     */
    var audioObserver: HMSAudioListener?
        get() = activeSpeakerManager.audioObserver
        set(audioObserver) {
            activeSpeakerManager.audioObserver = audioObserver
        }


    /**
     * Decides from the role the local peer held before the policy is applied. Example: on the
     * first policy of a session rolesMap is empty, so the result is false and nothing is
     * unpublished. A roleName missing from the new rolesMap passes null as the new role.
     */
    private fun checkIfLocalVideoTrackRequiresUnPublish(params: HMSNotifications.PolicyChange): Boolean{
        var shouldUnPublishVideoTrack = false
        if(store.rolesMap.isNotEmpty()) {
            val previousRole = store.role
            val newRole = params.rolesMap[params.roleName]
            shouldUnPublishVideoTrack = HMSUtils.didSimulcastLayerChangeHappen(previousRole, newRole)
        }
        return shouldUnPublishVideoTrack
    }

    /**
     * Peer and Room updates fall back to the preview listener because the elvis only runs when
     * hmsUpdateListener is null. A call on a non-null listener yields Unit, not null. Track,
     * broadcast, role-change, removal and track-state updates reach only the update listener.
     */
    private fun fireUpdates(updates: List<SDKUpdate>) {
        updates.forEach {
            when (it) {
                is SDKUpdate.Track -> {
                    if (it.type == HMSTrackUpdate.TRACK_REMOVED) {
                        // The degradation analytics generator is told about the removal before the
                        // app hears of it.
                        subscribeDegradationAnalyticsGenerator.trackRemoved(it.track.trackId)
                    }
                    hmsUpdateListener?.onTrackUpdate(it.type, it.track, it.peer)
                }
                is SDKUpdate.Peer -> hmsUpdateListener?.onPeerUpdate(it.type, it.peer)
                                     ?: hmsPreviewListener?.onPeerUpdate(it.type, it.peer)
                is SDKUpdate.Broadcast -> hmsUpdateListener?.onMessageReceived(it.message)
                is SDKUpdate.Room -> store._room?.let { room ->
                    hmsUpdateListener?.onRoomUpdate(it.type, room)
                            ?: hmsPreviewListener?.onRoomUpdate(it.type, room)
                }
                is SDKUpdate.HMSRoleChangeRequest -> hmsUpdateListener?.onRoleChangeRequest(
                    HMSRoleChangeRequest(
                        it.requestedBy, it.suggestedRole, it.token
                    )
                )
                is SDKUpdate.HMSPeerRemoved -> {
                    // After the app hears it was removed, the session is left with notifyServer
                    // false, as the server has already removed this peer.
                    hmsUpdateListener?.onRemovedFromRoom(
                        HMSRemovedFromRoom(
                            it.reason, it.removedBy, it.roomWasEnded
                        )
                    )
                    HMSCoroutineScope.launch {
                        leave(false)
                    }
                }
                is SDKUpdate.HMSTrackStateUpdate -> {
                    // Only forwarded to the app. Nothing here changes the track; the app decides
                    // whether to act.
                    hmsUpdateListener?.onChangeTrackStateRequest(
                        HMSChangeTrackStateRequest(it.track, it.requestedBy, it.mute)
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Applies the new policy to the local peer, completes a pending join and
     * dispatches the given updates to the listeners.
     */
    fun onPolicyChangeHandled(
        updates: List<SDKUpdate>
    ) {
        // Order matters: tracks are created and the role applied first, then preview is notified,
        // the audio manager is adjusted, the pending join is sent, updates are fired, and finally
        // tracks are republished for a joined peer.
        HMSCoroutineScope.launch {
            val localPeer = store.localPeer
            // Fails soft: an HMSException here only reaches the error callbacks, so the join below
            // still goes ahead without the missing track.
            getLocalTracksByRoleAndApplySettings()

            // Runs after track creation, so onPreview receives the tracks this policy created.
            sendPreviewListnerUpdate(localPeer)

            // A non-WebRTC peer has no call audio, so a running audio manager is stopped rather
            // than started.
            if (localPeer?.isWebrtcPeer() == true) {
                startAudioManager()
            } else {
                if (hmsAudioManager.isStarted) {
                    hmsAudioManager.stop()
                }
            }
            try {
                // The join is sent only for the first policy after a join request, and the flag is
                // cleared only after the transport join returns without throwing. With no join
                // waiting, the policy counts as handled now (under the lock the join checks with),
                // so a join that starts after this sends itself.
                if (synchronized(this@SDKDelegate) { isOnPolicyChangeHandled = isOnPolicyChangeHandled || !waitingForPolicyToJoin; waitingForPolicyToJoin }) {
                    // Throws HMSException on failure. Control then jumps to onJoinError and
                    // waitingForPolicyToJoin stays true.
                    transportLayer.join(
                        hmsConfig.authtoken,
                        store.localPeerId,
                        hmsConfig.userName,
                        hmsConfig.metadata,
                        sssd,
                        shouldJoinAsWebrtcPeer(),
                        hmsConfig.initEndpoint,
                        store.featureFlags?.isFeatureEnabled(Features.SIMULCAST) ?: false
                    )
                    waitingForPolicyToJoin = false
                    // Sets hasJoined, so the publish block below runs for this same policy and the
                    // first join publishes its local tracks here.
                    onJoinSuccess()
                }
                // Fired after the join so that the listener set by join receives the policy's peer
                // and role updates.
                fireUpdates(updates)

                // once joined, unpublish tracks if needed and publish the local tracks again
                if (hasJoined && localPeer != null) {
                    // Removes what the role no longer allows before publishing, so a track that is
                    // not allowed is never republished.
                    unPublishTracksIfNeeded(localPeer)
                    publishLocalTracks(localPeer)
                }
                // Also set on later policies, not only the one that completed a join.
                isOnPolicyChangeHandled = true
            } catch (error: HMSException) {
                // Catches any HMSException from the try block, including unpublishing on a later
                // policy. onJoinError then clears hasJoined and the stored room.
                onJoinError(error)
            }
        }
    }



    /**
     * Called from the policy coroutine between the role comparison and the manager's update, so
     * the video track is gone before initLocalTracks runs.
     */
    suspend fun unPublishVideoTrackOnlyIfSimulcastPolicy(videoTrackUnpublishRequired: Boolean) {
        val localPeer = store.localPeer

        if (localPeer?.videoTrack != null && videoTrackUnpublishRequired) {

            // remember the video track's mute state before it is unpublished
            isLastLocalVideoTrackMuted = localPeer.videoTrack?.isMute
            // Forces the video track out even though the new role still allows video, so a new
            // track is built with the new simulcast settings.
            unPublishTracksIfNeeded(localPeer, true)
        }
    }

    fun startScreenshare(
        resultListener: HMSActionResultListener,
        mediaProjectionPermissionResultData: Intent?,
        screenShareNotification: Notification?
    ) {

        // A second call while sharing is only logged and the listener gets no callback.
        if(!isScreenShared) {
            HMSCoroutineScope.launch {
                val screenshareRole = store.role
                // Missing role screen settings fall back to 30 fps and 1920x1080, field by field.
                // Example: a role giving only width 1280 yields 1280x1080 at 30 fps.
                val maxFrameRate = screenshareRole?.publishParams?.screen?.frameRate ?: 30
                val width = screenshareRole?.publishParams?.screen?.width ?: 1920
                val height = screenshareRole?.publishParams?.screen?.height ?: 1080

                val trackSettingsBuilder = HMSTrackSettings.Builder()

                val videoTrackSettings = HMSVideoTrackSettings.Builder()
                    .maxFrameRate(maxFrameRate)
                    .resolution(HMSVideoResolution(width, height))
                    .build()

                val screenShareTrackSettings = trackSettingsBuilder.video(videoTrackSettings).build()

                val transport = getTransportLayer()
                // Needs the media-projection result Intent. The notification is passed through for
                // the capture.
                val screenShareTrack = transport.getScreenShareTrack(applicationContext, screenShareTrackSettings, mediaProjectionPermissionResultData, screenShareNotification)
                // When the transport returns no track, nothing is published and the listener gets
                // no callback.
                screenShareTrack?.let {
                    publishScreenShareTrack(screenShareTrack, resultListener)
                }
            }
        } else {
            HMSLogger.e(TAG, "Cannot start screenshare again as it is already shared")
        }
    }

    /**
     * Acts only while the transport is Joined. Otherwise it reports a generic track error.
     */
    fun stopScreenshare(resultListener: HMSActionResultListener) {
        HMSLogger.d(TAG, "transport state : $transportState")
        if (transportState == TransportState.Joined){
            HMSCoroutineScope.launch {
                //confirm that the transport layer action went through first and then hit success callback
                getTransportLayer().unpublishScreenshare()
                // The flag and onSuccess follow the transport unpublish, so a throwing unpublish
                // leaves isScreenShared true and the listener is never called.
                isScreenShared = false
                resultListener.onSuccess()
                // update room state and fire events
                store.localPeer?.let {
                    // The screen track is found by its source being exactly "screen" among the
                    // auxiliary tracks. Only the first match is removed and reported.
                    val screenShareTrackList = it.auxiliaryTracks.filter { it.source.equals("screen") }
                    if (screenShareTrackList.isNotEmpty()) {
                        val screenShareTrack = screenShareTrackList.first()
                        it.auxiliaryTracks.remove(screenShareTrack)
                        val updates = arrayListOf(
                            SDKUpdate.Track(
                                HMSTrackUpdate.TRACK_REMOVED,
                                screenShareTrack,
                                it
                            )
                        )
                        fireUpdates(updates)
                    }
                }
            }

        } else {
            val errorMsg = "stopScreenshare :: Cannot unpublish screenshare because transportis in ${transportState} state"
            HMSLogger.e(TAG, errorMsg)
            val hmsException = ErrorFactory.TracksErrors.GenericTrack(
                ErrorFactory.Action.TRACK,
                errorMsg
            )
            resultListener.onError(hmsException)
        }

    }

    /**
     * Skipped with no callback while audio is already shared. Any Throwable during setup is caught
     * by runCatching and reported as a generic unknown error.
     */
    fun startAudioshare(
        resultListener: HMSActionResultListener,
        mediaProjectionPermissionResultData: Intent?,
        audioMixingMode: AudioMixingMode,
        screenShareNotification: Notification?
    ) {
        HMSCoroutineScope.launch {
            if (!isAudioShared) {
                val result = kotlin.runCatching {
                    // The device audio mode is set to normal before the capturer is created.
                    hmsAudioManager.setAudioMode(AudioManager.MODE_NORMAL)
                    audioShareCapturer = getTransportLayer().getAudioShareCapturer(applicationContext,mediaProjectionPermissionResultData,audioMixingMode, screenShareNotification)
                    audioShareCapturer?.start()
                    audioShareCapturer
                }
                // Success also covers a null capturer, since a null result still completes
                // runCatching without an exception.
                if (result.isSuccess) {
                    resultListener.onSuccess()
                    isAudioShared = true
                } else {
                    isAudioShared = false
                    resultListener.onError(
                        ErrorFactory.GenericErrors.Unknown(ErrorFactory.Action.NONE,"Failed to share audio",
                            result.exceptionOrNull() ?: UnknownError()
                        )
                    )
                }
            }
        }
    }

    /**
     * The listener is called only when a capturer exists. The flag is cleared either way.
     */
    fun stopAudioshare(resultListener: HMSActionResultListener) {
        HMSCoroutineScope.launch {
            audioShareCapturer?.let {
                it.stop()
                resultListener.onSuccess()
            }
            isAudioShared = false
        }
    }

    /**
     * Stop publishing tracks that we cannot publish because of policy changes
     *
     *
     * Get the disallowed tracks and notifies client of peer  updates.
     */
    private suspend fun unPublishTracksIfNeeded(peer : HMSLocalPeer, forceUnPublishVideoTrack : Boolean = false) {
        // Collects the tracks taken off the peer so that one unpublish call and one TRACK_REMOVED
        // update per track can follow.
        val tracksRemoved: MutableList<HMSTrack> = ArrayList()

        // look at the roles and unpublish whatever is needed as given in the role
        if (peer.hmsRole.publishParams?.allowed?.contains("video") != true || forceUnPublishVideoTrack) {
            // A missing allowed list counts as not allowed because the test is != true.
            // forceUnPublishVideoTrack drops video even when the role allows it.
            peer.videoTrack?.let { tracksRemoved.add(it) }
            peer.videoTrack = null
        }

        if (peer.hmsRole.publishParams?.allowed?.contains("audio") != true) {
            peer.audioTrack?.let { tracksRemoved.add(it) }
            peer.audioTrack = null
        }

        // Failures while stopping the screen share are ignored
        if (peer.hmsRole.publishParams?.allowed?.contains("screen") != true && isScreenShared) {
            runCatching {
                // Suspends until stopScreenshare reports. Its error, including the not-Joined
                // case, is dropped so the audio and video removal still proceeds.
                stopScreenShareSuspend()
            }
        }

        // Called even when nothing was removed, with an empty array.
        getTransportLayer().unpublish(tracksRemoved.toTypedArray())

        val updates: MutableList<SDKUpdate> = ArrayList()

        for (hmsTrack in tracksRemoved) {
            updates.add(
                SDKUpdate.Track(
                    HMSTrackUpdate.TRACK_REMOVED, hmsTrack, peer
                )
            )
        }
        fireUpdates(updates)
    }

    /**
     * Initializes the local tracks for the stored role and
     * applies that role's publish settings.
     * An [HMSException] raised on the way is logged and
     * passed to the error callback.
     */
    private suspend fun getLocalTracksByRoleAndApplySettings() {
        try {

            val role = store.role
            // Runs even with a null role. The allowed checks then give false and no track is
            // created.
            initLocalTracks(role)

            if (role == null) {
                HMSLogger.e("SDKDelegate", " No role found to apply publish-params")
            } else {
                applyRoleSettings(role)
            }
        } catch (ex: HMSException) {
            HMSLogger.e("OnPolicyChangeManager", "getLocalTracksByRoleAndApplySettings :: ${ex.message}")
            sendErrorCallback(ex)
        }
    }

    /**
     * Creates the local audio and video tracks the role may publish and that the local peer
     * does not have yet, and adds them to the store.
     */
    private suspend fun initLocalTracks(role: HMSRole?) {
        // Without a local peer there is nothing to attach tracks to, so the method returns before
        // any measurement starts.
        val localPeer = store.localPeer ?: run {
            HMSLogger.e("SDKDelegate", "initLocalTracks() :: Local Peer is null")
            return
        }

        //Set Local Audio Tracks
        val isAudioTrackNeeded = role?.publishParams?.allowed?.contains("audio") ?: false

        // Only a missing track is created, so tracks that already exist keep their state and
        // settings across policy changes.
        if (isAudioTrackNeeded && localPeer.audioTrack == null) {
            try {
                performanceMeasurement.start(EVENT_TYPE.LOCAL_AUDIO_TRACK)
                // A missing microphone is reported as a publish failure in analytics and to both
                // listeners, and the audio track stays null.
                val isMicAccessible =
                    MicrophoneUtils.isMicrophoneAccessAvailable(applicationContext)
                HMSLogger.d("SDKDelegate", "Mic access available?: $isMicAccessible")
                if (!isMicAccessible) {
                    // Measurement considered as fail for audio track is not created successfully
                    performanceMeasurement.end(EVENT_TYPE.LOCAL_AUDIO_TRACK)
                    val ex = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                        ErrorFactory.Action.TRACK,
                        "microphone",
                        "Microphone was not available",
                        false,
                    )
                    localPeer.audioTrack = null
                    // The failure event is flushed at once instead of waiting for the next batch.
                    transportLayer.analyticsEventsService
                        .queue(AnalyticsEventFactory.publishFail(ex))
                        .flush()
                    sendErrorCallback(ex)
                } else {
                    // The transport returns a general local track and the cast assumes the AUDIO
                    // type yields an HMSLocalAudioTrack.
                    localPeer.audioTrack =
                        transportLayer.getLocalTrackByType(
                            applicationContext,
                            hmsTrackSettings,
                            HMSTrackType.AUDIO,
                        ) as HMSLocalAudioTrack
                    performanceMeasurement.end(EVENT_TYPE.LOCAL_AUDIO_TRACK)
                }
            } catch (ex: HMSException) {
                // Measurement considered as fail for audio track is not created successfully
                performanceMeasurement.end(EVENT_TYPE.LOCAL_AUDIO_TRACK)
                HMSLogger.e("SDKDelegate", "Error in creating local audio track :: $ex")
                localPeer.audioTrack = null
                sendErrorCallback(ex)
            }
            // Only a created track is added to the store. On failure the peer simply has no audio
            // track.
            localPeer.audioTrack?.let { store.add(it) }
        }
        val isVideoTrackNeeded = role?.publishParams?.allowed?.contains("video") ?: false

        if (isVideoTrackNeeded && localPeer.videoTrack == null) {
            //Set Local video Track
            try {
                performanceMeasurement.start(EVENT_TYPE.LOCAL_VIDEO_TRACK)
                val hmsLocalVideoTrack = transportLayer.getLocalTrackByType(
                    applicationContext,
                    hmsTrackSettings,
                    HMSTrackType.VIDEO
                ) as HMSLocalVideoTrack

                // Reapplies the mute state saved when a simulcast policy removed the previous
                // video track.
                isLastLocalVideoTrackMuted?.let {
                    hmsLocalVideoTrack.setMute(it)
                }
                localPeer.videoTrack = hmsLocalVideoTrack
                performanceMeasurement.end(EVENT_TYPE.LOCAL_VIDEO_TRACK)
            } catch (ex: HMSException) {
                // Measurement considered as fail for video track is not created successfully
                performanceMeasurement.end(EVENT_TYPE.LOCAL_VIDEO_TRACK)
                HMSLogger.e("SDKDelegate", "Error in creating local video track :: $ex")
                localPeer.videoTrack = null
                sendErrorCallback(ex)
            }
            // Added to the store only on success, as for audio.
            localPeer.videoTrack?.let { store.add(it) }
        }
    }

    /**
     * The preview listener is tried first. Both are told when both are set.
     */
    fun sendErrorCallback(ex: HMSException) {
        hmsPreviewListener?.onError(ex)
        hmsUpdateListener?.onError(ex)
    }

    /**
     * Example: the role allows only audio and the peer has no audio track, so the result is true.
     * If video is allowed but missing, it returns true before audio is checked.
     */
    private fun isFetchingLocalTracksNeeded(localPeer: HMSLocalPeer?): Boolean {
        val role = store.role

        val isVideoAllowed = role?.publishParams?.allowed?.contains("video") ?: false

        if (isVideoAllowed && localPeer?.videoTrack == null) {
            return true
        }

        val isAudioAllowed = role?.publishParams?.allowed?.contains("audio") ?: false

        return if (isAudioAllowed) {
            return localPeer?.audioTrack == null
        } else {
            false
        }
    }

    /**
     * The role is set on the local peer before its null check, through the safe call. Track
     * settings change only when the role has the matching publish params and the track exists.
     */
    private suspend fun applyRoleSettings(newRole: HMSRole) {

        HMSLogger.d("OnPolicyChangeManager", "applyRoleSettings with role = $newRole")

        val localPeer = store.localPeer
        localPeer?.hmsRole = newRole

        if (localPeer == null) {
            HMSLogger.e("OnPolicyChangeManager", "Local Peer is null")
            return
        }

        //Video Track
        val videoPublishParams = newRole.publishParams?.video

        if (videoPublishParams == null) {
            HMSLogger.e("OnPolicyChangeManager", "Publish Params or Video params is null")
        } else {
            val videoTrack = localPeer.videoTrack

            if (videoTrack == null) {
                HMSLogger.e("OnPolicyChangeManager", "Video Track of Local Peer is null")
            } else {
                // Starts from the track's current settings so fields the role does not set are
                // kept. Simulcast is enabled only when the SIMULCAST feature flag is on, using the
                // role's layer definitions.
                val newHMSVideoTrackSettings = videoTrack.settings.builder()
                    .maxBitrate(videoPublishParams.bitRate)
                    .maxFrameRate(videoPublishParams.frameRate)
                    .resolution(
                        HMSVideoResolution(
                            videoPublishParams.width,
                            videoPublishParams.height
                        )
                    )
                    .simulcast(
                        store.featureFlags?.isFeatureEnabled(Features.SIMULCAST) ?: false,
                        newRole.publishParams.simulcast?.video,
                        newRole.publishParams.simulcast?.screen
                    )
                    .build()

                videoTrack.setSettings(newHMSVideoTrackSettings)
            }
        }

        //Audio Track
        val audioPublishParams = newRole.publishParams?.audio

        if (audioPublishParams == null) {
            HMSLogger.e("OnPolicyChangeManager", "Publish Params or Audio params is null")
        } else {
            val audioTrack = localPeer.audioTrack

            if (audioTrack == null) {
                HMSLogger.e("OnPolicyChangeManager", "Audio Track of Local Peer is null")
            } else {
                // Audio takes only the role's bitrate. Other audio settings are kept.
                val newHMSAudioTrackSettings = audioTrack.settings.builder()
                    .maxBitrate(audioPublishParams.bitRate)
                    .build()

                audioTrack.setSettings(newHMSAudioTrackSettings)
            }
        }
    }

    private fun sendPreviewListnerUpdate(localPeer: HMSLocalPeer?) {
        // Copied to a local value so the null check and the call see the same listener.
        val hmsPreviewListener = hmsPreviewListener
        val room = store._room
        if (hmsPreviewListener != null && room != null && localPeer != null) {
            // Guarded so repeated policies during one preview do not repeat onPreview or the
            // preview performance event.
            if (!isPreviewListenerCalled) {
                hmsPreviewListener.onPreview(room, localPeer.allTracks)
                isPreviewListenerCalled = true
                performanceMeasurement.firePreviewPerformanceMeasurementEvent(true)
            }
        } else {
            HMSLogger.e("SDKDelegate", "onRoleChangeHandled() :: hmsPreviewListener is null")
        }
    }

    /**
     * store.muteAllRemoteTracks(false) is called before the audio manager switches the output
     * device.
     */
    fun switchAudioMode(audioDevice: HMSAudioManager.AudioDevice) {
        store.muteAllRemoteTracks(false)
        hmsAudioManager.selectAudioDevice(audioDevice)
    }

    fun setAudioDeviceChangeListener(audioManagerDeviceChangeListener: HMSAudioManager.AudioManagerDeviceChangeListener) {
        this.audioManagerDeviceChangeListener = audioManagerDeviceChangeListener
    }

    fun getAudioOutputRouteType(): HMSAudioManager.AudioDevice =
            hmsAudioManager.selectedAudioDevice

    /**
     * Returns a new list built from the manager's device set at the time of the call.
     */
    fun getAvailableAudioDevicesList(): List<HMSAudioManager.AudioDevice> =
            hmsAudioManager.audioDevices.toList()

    /**
     * When no room is stored, the return@launch still calls trackDegradationManager.onJoin before
     * returning, so degradation starts without an onJoin callback or join measurement.
     */
    private fun onPeerListNotificationHandled() = HMSCoroutineScope.launch {
        val room = store._room ?: return@launch trackDegradationManager.onJoin()
        // Ends the JOIN_CALL measurement started in join and flushes it as a success.
        val perfMeasurement = performanceMeasurement.end(EVENT_TYPE.JOIN_CALL)
        perfMeasurement.flushJoin(true)

        offlineAnalyticsPeerInfo.joined()

        val hmsUpdateListener = hmsUpdateListener
        hmsUpdateListener?.onJoin(room)

        trackDegradationManager.onJoin()
    }


    /**
     * Runs on the main thread and is rejected with PreviewAlreadyStarted if the socket is already
     * open. An HMSException from store.initWithConfig is not caught here and leaves this suspend
     * call.
     */
    suspend fun preview(config: HMSConfig, listener: HMSPreviewListener): Unit =
            withContext(Dispatchers.Main) {
                if (!hasJoined) {
                    // During a joined session the errorListener stays the update listener and the
                    // preview listener does not replace it.
                    this@SDKDelegate.errorListener = listener
                }
                isQalink.updateIsQaLink(config)
                performanceMeasurement.startPreview()
                if (transportLayer.isSocketConnectionOpen()) {
                    listener.onError(ErrorFactory.WebsocketMethodErrors.PreviewAlreadyStarted(action = ErrorFactory.Action.PREVIEW))
                    return@withContext
                }
                // Reset so that this preview can deliver its own onPreview call.
                isPreviewListenerCalled = false
                store.initWithConfig(config)
                val localPeer = store.localPeer

                // update analytics params with local peer
                transportLayer.updateAnalyticsParams(
                    config.authtoken, null, hmsPeer = localPeer,
                    hmsRoom = store._room
                )

                // The connection step runs in the SDK's own coroutine context rather than on main.
                withContext(HMSCoroutineScope.coroutineContext) {
                    previewLocalPeer(
                        localPeer = localPeer,
                        sdkDelegate = this@SDKDelegate,
                        hmsPreviewListener = listener,
                        config = config
                    )
                }
            }

    /**
     * Order matters: the QA flag, the join measurement and hmsConfig are set before the store and
     * the transport are used, because the later policy handling reads hmsConfig for the transport
     * join.
     */
    suspend fun join(
        config: HMSConfig,
        hmsUpdateListener: HMSUpdateListener
    ): Unit = withContext(Dispatchers.Main) {
        // A second join while joined is reported to the new listener and changes nothing.
        if (hasJoined) {
            hmsUpdateListener.onError(ErrorFactory.WebsocketMethodErrors.AlreadyJoined(action = ErrorFactory.Action.JOIN))
            return@withContext
        }
        // isQaLink
        this@SDKDelegate.isQalink.updateIsQaLink(config)
        // Start measuring time for JOIN event
        performanceMeasurement.start(EVENT_TYPE.JOIN_CALL)
        // Store the configs for use later
        this@SDKDelegate.hmsConfig = config

        // Ends the preview's speed test and its early warning so neither reports into the joined
        // session.
        lowSpeedDuringPreviewEarlyWarning?.cancel()
        previewSpeedTestUseCase.close()

        this@SDKDelegate.errorListener = hmsUpdateListener
        this@SDKDelegate.hmsUpdateListener = hmsUpdateListener

        val localPeer: HMSLocalPeer?

        try {
            // A bad config ends the join measurement as a failure and reports to the listener
            // before any transport work starts.
            store.initWithConfig(config)
        } catch (ex: HMSException) {
            val perfMeasurement = performanceMeasurement.end(EVENT_TYPE.JOIN_CALL)
            perfMeasurement.flushJoin(false)
            hmsUpdateListener.onError(ex)
            return@withContext
        }

        localPeer = store.localPeer

        // With no local peer the join only logs; no callback is made and the join measurement is
        // not ended.
        if (localPeer == null) {
            HMSLogger.e("SDKDelegate", "Local Peer is null")
        } else {
            withContext(HMSCoroutineScope.coroutineContext) {
                // The transport join itself is deferred: onPolicyChangeHandled sends it while
                // waitingForPolicyToJoin is set.
                joinLocalPeer(this@SDKDelegate, config, localPeer)
            }
        }

        transportLayer.updateAnalyticsParams(
            config.authtoken, null, hmsPeer = localPeer,
            hmsRoom = store._room
        )

    }


    /**
     * Example: with nonWebRTCDisableOffer true and no local peer, the result is false, so
     * publishLocalTracks skips publishing.
     */
    internal fun shouldJoinAsWebrtcPeer(): Boolean {
        return if (nonWebRTCDisableOffer) {
            this.store.localPeer?.isWebrtcPeer() ?: false
        } else {
            true
        }
    }

    /**
     * Started only once. Two Bluetooth permission failures are mapped to distinct connectivity
     * event types: NoOS31Permission to the permission error and NoOS12Permission to the plain
     * Bluetooth error.
     */
    private fun startAudioManager() {
        if (hmsAudioManager.isStarted.not()) {
            hmsAudioManager.start({ bluetoothError ->
                when (bluetoothError) {
                    BluetoothErrorType.NoOS31Permission -> connectivityEventNotifier.emitBluetoothError(
                            ConnectivityEventType.BLUETOOTH_PERMISSION_ERROR)
                    BluetoothErrorType.NoOS12Permission -> connectivityEventNotifier.emitBluetoothError(
                            ConnectivityEventType.BLUETOOTH_ERROR)
                }
            }, object : HMSAudioManager.AudioManagerDeviceChangeListener {
                override fun onAudioDeviceChanged(
                    selectedAudioDevice: HMSAudioManager.AudioDevice?,
                    availableAudioDevices: MutableSet<HMSAudioManager.AudioDevice>?,
                ) {
                    HMSLogger.d("SDKDelegate", "onAudioManagerDevicesChanged: $availableAudioDevices, selected: $selectedAudioDevice")
                    // Device changes are handled on the main thread. The analytics step inside
                    // switches to the SDK context before continuing.
                    HMSCoroutineScope.launch(Dispatchers.Main) {
                        onAudioDeviceChangedSuspended(selectedAudioDevice, availableAudioDevices)
                        audioDeviceChanged(this@SDKDelegate, selectedAudioDevice, availableAudioDevices)
                    }

                }

                override fun onError(error: HMSException?) {
                    HMSLogger.d("SDKDelegate", "onAudioManagerDeviceChange: Error ${error?.description}")
                }
            })
        }
    }

    /**
     * Stats and network observers start only now, and their hasJoined gate opens at the same time.
     */
    internal fun onJoinSuccess() {
        hasJoined = true
        networkObserverUseCase.startNetworkObserver()
        rtcStatsObserverUseCase.startStatsObserver()

        // No longer needed
        hmsPreviewListener = null

        // Pass the phone call manager's updates on to fireUpdates
        muteOnPhoneCalManager.onPhoneCallManager(::fireUpdates)
            .launchIn(CoroutineScope(Dispatchers.Default))
    }

    /**
     * Also used when a later policy step throws, so any such failure clears hasJoined and the
     * stored room.
     */
    internal suspend fun onJoinError(exception: HMSException) {
        hasJoined = false

        val perfMeasurement = performanceMeasurement.end(EVENT_TYPE.JOIN_CALL)
        perfMeasurement.flushJoin(false)

        hmsUpdateListener?.onError(exception)
        store._room = null
    }

    private var rewindCapturing: Boolean = false
    private var rewindCapturingListener: HMSActionResultListener? = null

    private val job : Job = SupervisorJob()
    /**
     * Launches through this class as a CoroutineScope run in HMSCoroutineScope's context and share
     * its lifetime.
     */
    override val coroutineContext: CoroutineContext
        get() = HMSCoroutineScope.coroutineContext

    private var isRewindAudioShared: Boolean = false




    override fun roleChangeRequest(
        forPeer: HMSPeer,
        toRole: HMSRole,
        force: Boolean,
        hmsActionResultListener: HMSActionResultListener
    ) {
        // Work is done by the package-level roleChangeRequest through roleChangeRequestInternal.
        // The listener is passed on for it to report to.
        HMSCoroutineScope.launch {
            roleChangeRequestInternal(
                forPeer,
                this@SDKDelegate,
                toRole,
                force,
                hmsActionResultListener
            )
        }
    }

    override fun roleChangeAccept(
        hmsRoleChangeRequest: HMSRoleChangeRequest,
        hmsActionResultListener: HMSActionResultListener
    ) {
        // Accepting a role equal to the current one only logs, and the listener gets no callback.
        // Role names are compared as strings.
        if (!hmsRoleChangeRequest.suggestedRole.name.equals(store.role?.name)) {
            HMSCoroutineScope.launch {
                try {
                    getTransportLayer().roleChangeAccept(
                        hmsRoleChangeRequest.token,
                        hmsRoleChangeRequest.suggestedRole.name
                    ).also {
                        // An HMSException thrown from the app's onSuccess is reported back through
                        // onError.
                        try {
                            hmsActionResultListener.onSuccess()
                        } catch (e: HMSException) {
                            hmsActionResultListener.onError(e)
                        }

                    }
                } catch (e: HMSException) {
                    hmsActionResultListener.onError(e)
                }
            }
        } else {
            HMSLogger.e(TAG, "Cannot change Role to exisiting role")
        }
    }



    /**
     * This function is responsible for publishing all the local tracks to transport.
     */
    internal suspend fun publishLocalTracks(hmsLocalPeer: HMSLocalPeer) {
        // Non-WebRTC peers publish nothing. The same rule decides how the transport join is sent.
        if (!shouldJoinAsWebrtcPeer()) {
            return
        }
        try {
            // TRACK_ADDED is fired only for the tracks the transport reports as published, which
            // may be fewer than the peer has.
            val tracksPublished = getTransportLayer().publish(hmsLocalPeer.allTracks)
            tracksPublished.let { t ->
                val updates = mutableListOf<SDKUpdate>()
                t.forEach {
                    updates.add(
                        SDKUpdate.Track(
                            HMSTrackUpdate.TRACK_ADDED,
                            it,
                            hmsLocalPeer
                        )
                    )
                }
                fireUpdates(updates)
            }
        } catch (e: HMSException) {
            // The error goes to errorListener. When none is set, it is only logged.
            errorListener?.let {
                it.onError(e)
            } ?: HMSLogger.e(TAG, "onPeerListNotificationHandled() :: Local Peer is null")
        }
    }

    private suspend fun publishScreenShareTrack(
        screenShareTrack: HMSTrack,
        resultListener: HMSActionResultListener
    ) {
        try {
            getTransportLayer().let { transport ->
                transport.publishScreenshare(screenShareTrack)
                // The listener is told before isScreenShared is set and before the track is added
                // to the peer and fired.
                resultListener.onSuccess()
                isScreenShared = true
                store.localPeer?.let {

                    localPeer->
                    localPeer.auxiliaryTracks.add(screenShareTrack)
                    val updates =
                        arrayListOf(
                            SDKUpdate.Track(
                                HMSTrackUpdate.TRACK_ADDED, screenShareTrack, localPeer
                            )
                        )
                    fireUpdates(updates)

                }


            }
        } catch (e: HMSException) {
            resultListener.onError(e)
        }
    }



    internal suspend fun tearDownSDKDelegate() {
        // The work leaves the caller's context for the SDK context and then hops to the main
        // thread, because the audio manager is stopped there.
        withContext(HMSCoroutineScope.coroutineContext) {
            withContext(Dispatchers.Main) {
                tearDownOnMain()
            }
        }
    }

    /**
     * Stops any active screen or audio share, ignoring failures, and then leaves the meeting.
     */
    suspend fun leave(notifyServer: Boolean = true) {
        withContext(HMSCoroutineScope.coroutineContext) {
            if (isScreenShared) {
                // Stopping shares first lets their tracks be removed while the transport is still
                // joined. Failures are ignored so leaving always continues.
                runCatching { stopScreenShareSuspend() }
            }
            if (isAudioShared) {
                runCatching { stopAudioShareSuspend() }
            }
            // A removal by the server and a transport failure both arrive here with notifyServer
            // false.
            leaveMeeting(notifyServer)
        }
    }


    private suspend fun leaveMeeting(notifyServer: Boolean) {

        // The order is: cancel preview work, stop degradation, end the call in analytics, leave
        // the transport, then reset state. Logging is closed last so earlier steps can still log.
        lowSpeedDuringPreviewEarlyWarning?.cancel()
        previewSpeedTestUseCase.close()
        trackDegradationManager.close()
        subscribeDegradationAnalyticsGenerator.onCallEnded()

        getTransportLayer().leave(notifyServer)

        offlineAnalyticsPeerInfo.leave()

        tearDownSDKDelegate()
        HMSStreamFactory.clean()
        LogUtils.closeLogging()
    }

    /**
     * Add video plugin
     * @param plugin [HMSVideoPlugin]
     * @param [pluginFrameRate] is a number giving the desired plugin frame rate
     * @param resultListener is [HMSActionResultListener] action result listener can be passed in to perform actions for success and error
     */
    fun addPlugin(plugin: HMSVideoPlugin,
              resultListener: HMSActionResultListener, pluginFrameRate: Int){
        try {

            // The local video track reports its input size and frame rate.
            val config = store.localPeer?.videoTrack?.getInputResolutionAndFps()!!
            val defaultPluginFr = setPluginFpsBasedOnResolution(config)
            // The lower rate wins when it is a positive value. Example: 1280x720 at 30 fps gives
            // 10, so a requested 15 becomes 10, but a requested 8 stays 8. An unknown size gives
            // 0, so the requested rate is used.
            if(defaultPluginFr in 1 until pluginFrameRate){
                HMSStreamFactory.addPlugin(plugin,resultListener,config.second, defaultPluginFr,getTransportLayer().analyticsEventsService)
            }else{
                HMSStreamFactory.addPlugin(plugin,resultListener,config.second, pluginFrameRate,getTransportLayer().analyticsEventsService)
            }
        }catch (err:HMSException){
            val errorMessage = "addPlugin :: Cannot add virtual background plugin"
            HMSLogger.e("SDKDelegate", errorMessage)
            resultListener.onError(err)
        }
    }

    /**
     * Remove video plugin
     * @param plugin [HMSVideoPlugin]
     * @param resultListener is [HMSActionResultListener] action result listener can be passed in to perform actions for success and error
     */
    fun removePlugin(plugin: HMSVideoPlugin,
                 resultListener: HMSActionResultListener){
        try {
            // onSuccess is only reached if removal throws no HMSException.
            HMSStreamFactory.removePlugin(plugin)
            resultListener.onSuccess()
        }catch (e:HMSException){
            val errorMessage = "removePlugin :: Cannot remove virtual background plugin"
            HMSLogger.e("SDKDelegate", errorMessage)
            resultListener.onError(e)
        }
    }

    fun getPlugins() = HMSStreamFactory.getPlugins()

    /**
     * Returns 0 when width or height is not positive. Otherwise it returns half the input rate for
     * heights up to 360 and a third above. Example: 640x360 at 30 fps gives 15, and 1920x1080 at
     * 30 gives 10.
     */
    private fun setPluginFpsBasedOnResolution(config: Pair<Size, Int>) : Int{
        var fr = 0
        if(config.first.width > 0 && config.first.height > 0){
            fr = if(config.first.height <= 360) config.second / 2 else config.second / 3
        }
        return fr
    }

    /**
     * Sends a message to all the peers in the room
     *
     * @param [type] type of the message, any string value
     * @param [message] actual message
     * @param hmsMessageResultListener [HMSMessageResultListener]
     */
    fun sendMessage(
        type: String, message: String,
        hmsMessageResultListener: HMSMessageResultListener
    ) {
        val localPeer = store.localPeer
        // Messages need a local peer as sender. Without one, the listener gets CannotSendMessage
        // and nothing is sent.
        if (localPeer == null) {
            hmsMessageResultListener.onError(ErrorFactory.GenericErrors.CannotSendMessage())
            return
        }
        // serverReceiveTime is filled from the device clock because the message has not reached
        // the server yet.
        val hmsMessage = HMSMessage(
            message,
            type,
            serverReceiveTime = System.currentTimeMillis(), sender = localPeer
        )
        send(hmsMessage, hmsMessageResultListener)
    }

    /**
     * Sends a message to a single peer in the room.
     *
     * @param type type of the message, any string value
     * @param message actual message
     * @param peerTo [HMSPeer] to send to
     * @param hmsMessageResultListener [HMSMessageResultListener]
     */
    fun sendMessage(
        type: String, message: String, peerTo : HMSPeer,
        hmsMessageResultListener: HMSMessageResultListener) {

        val localPeer = store.localPeer
        if (localPeer == null) {
            hmsMessageResultListener.onError(ErrorFactory.GenericErrors.CannotSendMessage())
            return
        }


        // Addressed to one peer by PEER recipient type.
        send (HMSMessage(
            message,
            type,
            HMSMessageRecipient(peerTo, recipientType = HMSMessageRecipientType.PEER),

            System.currentTimeMillis(), localPeer

        ), hmsMessageResultListener)
    }

    /**
     * Sends a message to all the peers in the room with
     * the given recipient types, besides local peer.
     *
     * Ex: If you want to send a message to all the
     * hosts, both use previously defined methods,
     *
     * sendMessage(type, message,
     *      roleTypes.filter { it.publishParams.canPublish() }
     * )
     * or
     * sendMessage(type, message,
     *      rolesTypes.filter { it.priority >= host.priority }
     * )
     *
     *
     * @param type type of the message, any string value
     * @param message actual message
     * @param rolesTo List<[HMSRole]> list of roles to send to
     * @param hmsMessageResultListener [HMSMessageResultListener]
     */
    fun sendMessage(
        type: String, message: String, rolesTo : List<HMSRole>,
        hmsMessageResultListener: HMSMessageResultListener) {


        val localPeer = store.localPeer
        if (localPeer == null) {
            hmsMessageResultListener.onError(ErrorFactory.GenericErrors.CannotSendMessage())
            return
        }

        // Addressed by ROLES recipient type to the given roles.
        send (HMSMessage(
            message,
            type,
            HMSMessageRecipient(recipientRoles = rolesTo, recipientType = HMSMessageRecipientType.ROLES),

            System.currentTimeMillis(), localPeer

        ), hmsMessageResultListener)
    }

    /**
     * Sends a message to peers
     *
     * @param [hmsMessage] formed [HMSMessage] with or without recipients
     * @param [hmsMessageResultListener] [HMSMessageResultListener]
     */
    fun send(
        hmsMessage: HMSMessage,
        hmsMessageResultListener: HMSMessageResultListener
    ) {

        // Sending runs in a coroutine through the package-level sendMessage, which reports to the
        // listener.
        HMSCoroutineScope.launch {
           sendMessageSuspend(hmsMessage, this@SDKDelegate, hmsMessageResultListener)
        }
    }

    fun removePeer (
        peer : HMSRemotePeer, reason : String,
        hmsActionResultListener: HMSActionResultListener) {

         HMSCoroutineScope.launch {
            try {
                // onSuccess follows the transport request, so it means the server accepted the
                // removal request.
                getTransportLayer().removePeerRequest (peer.peerID, reason)
                hmsActionResultListener.onSuccess()
            } catch (exception: HMSException) {
                hmsActionResultListener.onError(exception)
            }
        }
    }

    fun endRoom(reason: String, lock: Boolean,
                         hmsActionResultListener: HMSActionResultListener)  {
         HMSCoroutineScope.launch {
            try {
                // When the transport returns false, the coroutine stops with no callback. On true
                // the session is left, notifying the server, before onSuccess.
                val ended = getTransportLayer().endRoom(reason, lock)
                if(!ended) return@launch
                leave()

                    hmsActionResultListener.onSuccess()
            }catch (e: HMSException){
                 hmsActionResultListener.onError(e)
            }
        }
    }

    fun changeTrackState(
        hmsTrack: HMSTrack,
        mute: Boolean,
        hmsActionResultListener: HMSActionResultListener
    ) {
        HMSCoroutineScope.launch {
            try {
                // No callback is made when no peer owns the track.
                val peer = store.getPeerByTrackId(hmsTrack.trackId) ?: return@launch
                // The request names the peer that owns the track, found from the store.
                transportLayer.changeTrackState(hmsTrack, peer.peerID, mute)
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        hmsActionResultListener: HMSActionResultListener
    ) {
        HMSCoroutineScope.launch {
            try {
                // Null type, source or roles are passed through unchanged for the transport to
                // interpret. The local peer id is sent as the requester.
                transportLayer.changeTrackState(mute, type, source, roles, store.localPeerId)
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    fun startRtmpOrRecording(
        config: HMSRecordingConfig,
        hmsActionResultListener: HMSActionResultListener
    ) {
        HMSCoroutineScope.launch {
            try {
                // The same pattern holds for the recording, RTMP and HLS actions: the listener
                // hears success only after the transport call returns, and each HMSException goes
                // to onError.
                transportLayer.startRtmpOrRecording(config)
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    fun startHLSStreaming(
        config: HMSHLSConfig?,
        hmsActionResultListener: HMSActionResultListener
    ) {
        HMSCoroutineScope.launch {
            try {
                transportLayer.startHLSStreaming(config)
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    fun stopHLSStreaming(
        config: HMSHLSConfig?,
        hmsActionResultListener: HMSActionResultListener
    ) {
        HMSCoroutineScope.launch {
            try {
                transportLayer.stopHLSStreaming(config)
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    fun stopRtmpAndRecording(
        hmsActionResultListener: HMSActionResultListener
    ) {
        HMSCoroutineScope.launch {
            try {
                transportLayer.stopRtmpAndRecording()
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    fun changeName(name: String, hmsActionResultListener: HMSActionResultListener) {
        // The server is updated first. The local name changes and NAME_CHANGED fires only after
        // that succeeds. With no local peer, success is still reported.
        HMSCoroutineScope.launch {
            try {
                val transportLayer =
                    getTransportLayer()
                transportLayer.changeName(name)
            } catch (e: HMSException) {
                hmsActionResultListener.onError(e)
                return@launch
            }

            try {
                store.localPeer?.apply {
                    setName(name)
                    fireUpdates(
                        listOf(
                            SDKUpdate.Peer(
                                HMSPeerUpdate.NAME_CHANGED,
                                this
                            )
                        )
                    )
                }
                hmsActionResultListener.onSuccess()
            } catch (e: HMSException) {
                hmsActionResultListener.onError(e)
            }
        }
    }

    fun changeMetadata(metadata: String, hmsActionResultListener: HMSActionResultListener) {
        // Same order as changeName: server first, then the local metadata and a METADATA_CHANGED
        // update.
        HMSCoroutineScope.launch {
            try {
                val transportLayer =
                    getTransportLayer()
                transportLayer.changeMetadata(metadata)
            } catch (e: HMSException) {
                hmsActionResultListener.onError(e)
                return@launch
            }

            try {
                store.localPeer?.apply {
                    setMetadata(metadata)
                    fireUpdates(
                        listOf(
                            SDKUpdate.Peer(
                                HMSPeerUpdate.METADATA_CHANGED,
                                this
                            )
                        )
                    )
                }
                hmsActionResultListener.onSuccess()
            } catch (e: HMSException) {
                hmsActionResultListener.onError(e)
            }
        }
    }

    fun addNetworkObserver(observer: HMSNetworkObserver) {
        // The observer receives data only while a session is joined, through the use case's
        // hasJoined gate.
        networkObserverUseCase.addNetworkObserver(observer)
    }

    fun addStatsObserver(observer: HMSStatsObserver) {
        rtcStatsObserverUseCase.addStatsObserver(observer)
    }

    /**
     * Closes the RTC stats observer use case.
     */
    fun removeRtcStatsObserver() {
        rtcStatsObserverUseCase.close()
    }

    fun setAudioMixingMode(audioMixingMode: AudioMixingMode) {
        // Runs synchronously on the caller's thread.
        getTransportLayer().setAudioMixingMode(audioMixingMode)
    }

    fun setAudioMode(audioMode: Int) {
        HMSCoroutineScope.launch {
            withContext(HMSCoroutineScope.coroutineContext) {
                // The two-argument call resolves to the package-level setAudioMode, not to this
                // method.
                setAudioMode(this@SDKDelegate, audioMode)
            }
        }
    }

    fun getSessionMetadata(hmsSessionMetadataListener: HMSSessionMetadataListener) {
        HMSCoroutineScope.launch {
            // The use case object is built with the listener and then invoked at once.
            SDKDelegateGetSessionMetadata(hmsSessionMetadataListener, this@SDKDelegate)()
        }
    }

    fun changeSessionMetadata(
        metadata: String?,
        hmsActionResultListener: HMSActionResultListener
    ) {
        HMSCoroutineScope.launch {
            try {
                // A null metadata value is passed to the transport as it is.
                getTransportLayer().changeSessionMetadata(metadata)
            } catch (e: HMSException) {
                hmsActionResultListener.onError(e)
                return@launch
            }

            try {
                // An HMSException thrown from the app's onSuccess is sent back through onError.
                hmsActionResultListener.onSuccess()
            } catch (e: HMSException) {
                hmsActionResultListener.onError(e)
            }
        }
    }


    /**
     * All transport calls here go through the same lazy instance.
     */
    private fun getTransportLayer(): ITransport = transportLayer

    private suspend fun CoroutineScope.previewLocalPeer(
        localPeer: HMSLocalPeer?,
        sdkDelegate: SDKDelegate,
        hmsPreviewListener: HMSPreviewListener,
        config: HMSConfig
    ) = previewConnect(localPeer, sdkDelegate, hmsPreviewListener, config)

    /**
     * The join steps live in SDKDelegateJoin, which receives this delegate so it can read and set
     * its state.
     */
    private suspend fun joinLocalPeer(sdkDelegate: SDKDelegate, config: HMSConfig, localPeer: HMSLocalPeer) =
        SDKDelegateJoin(sdkDelegate, config, localPeer)()

    private suspend fun roleChangeRequestInternal(
        forPeer: HMSPeer,
        sdkDelegate: SDKDelegate,
        toRole: HMSRole,
        force: Boolean,
        hmsActionResultListener: HMSActionResultListener
    ) = roleChangeRequest(sdkDelegate, forPeer, toRole, force, hmsActionResultListener)

    private suspend fun sendMessageSuspend(
        hmsMessage: HMSMessage,
        sdkDelegate: SDKDelegate,
        hmsMessageResultListener: HMSMessageResultListener
    ) = sendMessage(sdkDelegate, hmsMessage, hmsMessageResultListener)

    /**
     * Runs as lowSpeedDuringPreviewEarlyWarning: unless cancelled first, it marks the local peer's
     * network quality as unknown after a while in preview.
     */
    internal suspend fun previewEarlyWarning() = coroutineScope {
        // The check runs in a child scope, so cancelling the Deferred it runs as cancels the
        // check.
        SDKDelegatePreviewNetworkQuality(this@SDKDelegate).invoke(this)
    }

    /**
     * Called once the preview speed test has measured the download speed, so the early warning
     * is no longer needed.
     */
    internal fun speedTestNotification() {
        lowSpeedDuringPreviewEarlyWarning?.cancel()
    }

    /**
     * Records the newly selected audio output in analytics, off the main thread.
     */
    private suspend fun onAudioDeviceChangedSuspended(
        selectedAudioDevice: HMSAudioManager.AudioDevice?,
        availableAudioDevices: MutableSet<HMSAudioManager.AudioDevice>?,
    ) {
        // A null selected device sends nothing to analytics.
        selectedAudioDevice ?: return
        withContext(HMSCoroutineScope.coroutineContext) {
            transportLayer.analyticsEventsService
                .queue(AnalyticsEventFactory.selectedAudioDevice(selectedAudioDevice))
                .flush()
        }
    }

    /**
     * The transport failed for good and tears itself down; the session is left locally so that a
     * new preview or join can start.
     */
    private suspend fun onStateChangeFailure() {
        // Without notifying the server, since the transport has already failed.
        leave(false)
    }

    /**
     * stopScreenshare as a suspending call: returns on its success and throws its error.
     */
    private suspend fun stopScreenShareSuspend() = suspendCancellableCoroutine<Unit> { continuation ->
        stopScreenshare(object : HMSActionResultListener {
            // Resumes only if stopScreenshare calls back. Cancelling the waiting coroutine stops
            // the wait.
            override fun onSuccess() = continuation.resume(Unit)

            override fun onError(error: HMSException) = continuation.resumeWithException(error)
        })
    }

    /**
     * Stops capture at once and clears the reference and flag. No listener is called.
     */
    private fun stopAudioShareSuspend() {
        audioShareCapturer?.stop()
        audioShareCapturer = null
        isAudioShared = false
    }

    /**
     * Resets the session state so that a later preview or join starts afresh. It runs on the main
     * thread, where the audio manager is stopped.
     */
    private fun tearDownOnMain() {
        // The audio manager is stopped first, and only if it was started.
        if (hmsAudioManager.isStarted) {
            hmsAudioManager.stop()
        }
        rtcStatsObserverUseCase.close()
        networkObserverUseCase.close()
        performanceMeasurement.close()
        // The store is cleared before the flags reset, so code reading hasJoined afterwards never
        // finds it true with an empty store.
        store.clear()
        hasJoined = false
        isReconnecting = false
        isOnPolicyChangeHandled = false
        waitingForPolicyToJoin = false
        isPreviewListenerCalled = false
        isLastLocalVideoTrackMuted = null
        isScreenShared = false
        isAudioShared = false
        initConfig = null
        // Listeners are cleared last, after every other reset, so the next preview or join must
        // supply new ones.
        hmsUpdateListener = null
        hmsPreviewListener = null
        errorListener = null
    }

    companion object {
        /**
         * The log tag shared by this class's log calls that use TAG.
         */
        private const val TAG = "SDKDelegate"
    }
}
