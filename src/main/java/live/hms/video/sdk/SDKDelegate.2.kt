package live.hms.video.sdk

import android.content.Context
import com.google.gson.JsonObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.shareIn
import live.hms.video.audio.HMSAudioManager
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.degredation.WebRtcStatsMonitor
import live.hms.video.connection.subscribe.RemoteTrackFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.IDegradationAnalytics
import live.hms.video.media.settings.HMSLogSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSTrack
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
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.PerformanceMeasurement
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.transport.HMSTransport
import live.hms.video.transport.ITransport
import live.hms.video.transport.ITransportObserver
import live.hms.video.transport.IsQaLink
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSAgentOs
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

class SDKDelegate(
    private val applicationContext: Context,
    private val hmsTrackSettings: HMSTrackSettings,
    private val hmsLogSettings: HMSLogSettings,
    private val store: SDKStore,
    analyticsEventLevel: HMSAnalyticsEventLevel,
    private val frameworkInfo: FrameworkInfo,
) {
    // Peer info passed to offline analytics.
    val offlineAnalyticsPeerInfo = OfflineAnalyticsPeerInfo()

    private val previewSpeedTestUseCase = SpeedTestUseCase()

    // Whether subscribe track degradation is currently active
    internal val degradationActive: AtomicBoolean = AtomicBoolean(false)

    /**
     * Lazy because transportLayer is declared later in the class and is built only on first
     * access.
     */
    private val performanceMeasurement by lazy {
        PerformanceMeasurement(transportLayer.analyticsEventsService)
    }

    /**
     * Restoration events are queued on the transport's analytics service. Reaching transportLayer
     * here builds the lazy transport on first use.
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
     * The lambda reads the degradation flag on each call, so CentralTrackStatus sees changes that
     * TrackDegradationManager writes through the setter below.
     */
    internal val centralTrackStatus = CentralTrackStatus(
        subscribeDegradationAnalyticsGenerator,
    ) { degradationActive.get() }
    internal val trackFactory = RemoteTrackFactory(centralTrackStatus)

    private val transportObserver = object : ITransportObserver {
        override fun onNotification(message: JsonObject) {
            HMSLogger.v(TAG, "onNotification :: $message")

            // Both "method" and "params" must be present: a missing key throws here, before the
            // unsupported check can run.
            val method = message.get("method").asString

            val params = HMSNotifications.from(
                method,
                message.get("params").asJsonObject
            )
            // Unsupported notifications return before the state check, so they are logged even
            // while the transport has failed.
            if (params is HMSNotifications.Unsupported) {
                HMSLogger.w(TAG, "Ignoring unsupported notification: $message")
                return
            }
            // A Failed transport drops every supported notification until onStateChange records a
            // new state, so stale server messages cannot change the store while failure handling
            // runs.
            if (transportState == TransportState.Failed) {
                HMSLogger.w(
                    TAG,
                    "Ignoring notification as transport layer has failed & maybe in progress"
                )
                return
            }

            HMSLogger.d(TAG, "method=$method params=$params")

            val updates = when (method) {
                "room-state" -> {
                    // After join, room-state is ignored and yields no updates. Before join it is
                    // merged with the reconnect manager, which diffs against what the store
                    // already holds.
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
                    // During reconnect the peer list is diffed against the store, so peers and
                    // tracks that left are removed. Otherwise it is treated as the initial list
                    // and only adds.
                    if (isReconnecting) {
                        reconnectPeerListManager.manage(params as HMSNotifications.PeerList)
                    } else {
                        initialPeerListManager.manage(params as HMSNotifications.PeerList)
                            .also {
                                performanceMeasurement.end(EVENT_TYPE.PEER_LIST)

                                // Analytics are tagged with the session id only once the initial
                                // peer list has filled the room in the store.
                                transportLayer.updateAnalyticsParams(
                                    null,
                                    store._room?.sessionId,
                                    null,
                                    store._room,
                                )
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
                    // Policy handling runs asynchronously and yields no immediate updates; the
                    // offline analytics flag is set only after the manager finishes.
                    HMSCoroutineScope.launch {
                        onPolicyChangeManager.manage(params as HMSNotifications.PolicyParams)
                        offlineAnalyticsPeerInfo.isPolicyChangeHandled = true
                    }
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
                    // The same notification type serves start and stop; the started flag is set
                    // from the method name before it is handed on.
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
                    HMSLogger.e(
                        TAG,
                        "Ignoring unknown method=${message.get("method").asString} received"
                    )
                    listOf()
                }
            }
            fireUpdates(updates)
        }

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

        override fun onStateChange(state: TransportState, error: HMSException?) {
            HMSLogger.d(TAG, "onStateChange :: $state")

            when (state) {
                TransportState.Joined -> {
                    // onReconnected fires and degradation resumes only if a Reconnecting state
                    // came first, so a first Joined stays silent.
                    if (isReconnecting) {
                        hmsUpdateListener?.onReconnected()
                        trackDegradationManager.setDegradationRunState(DegradationRunState.RUNNING)
                    }
                    isReconnecting = false
                }
                TransportState.Reconnecting -> {
                    // Repeated Reconnecting states report onReconnecting and pause degradation
                    // only once; the flag is cleared only when Joined arrives.
                    if (!isReconnecting) {
                        isReconnecting = true
                        // Reconnecting and Failed assume the transport always passes an error; a
                        // null error throws here.
                        hmsUpdateListener?.onReconnecting(error!!)
                        trackDegradationManager.setDegradationRunState(DegradationRunState.PAUSED)
                    }
                }
                TransportState.Failed -> {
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

        override fun onNonFatalError(error: HMSException) {
            errorListener?.onError(error)
        }

        override fun onStopScreenshare() {
            // Stopping is requested by the transport, and the result is not reported back, so both
            // callbacks do nothing.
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

        override fun onTrackMuteChange(localTrack: HMSLocalTrack) {
            // A null update means there is nothing to report for this local mute change, so no
            // event fires.
            SDKUpdate.trackMuteUpdate(localTrack, store)?.also {
                fireUpdates(listOf(it))
            }
        }
    }

    private val isQalink = IsQaLink()
    /**
     * Lazy so that the observer and the track factory declared above exist before the transport is
     * built.
     */
    private val transportLayer: ITransport by lazy {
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
     * Starts Disconnected, so notifications are accepted until the transport reports Failed.
     */
    private var transportState: TransportState = TransportState.Disconnected

    /**
     * Lazy so the audio manager, and through it the transport, is built only when first needed.
     */
    private val hmsAudioManager by lazy {
        HMSAudioManager(applicationContext, transportLayer.analyticsEventsService)
    }

    internal var hmsUpdateListener: HMSUpdateListener? = null
    internal var hmsPreviewListener: HMSPreviewListener? = null
    internal var errorListener: IErrorListener? = null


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
     * The initial list reuses the track-add and peer-join managers, so the first peers and tracks
     * go through the same store updates as later joins.
     */
    private val initialPeerListManager = InitialPeerListManager(
        store, onTrackAddManager, onPeerJoinManager
    )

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
     * Switches room-state handling from applying to ignoring, and is read by the stats observers.
     */
    internal var hasJoined = false

    private var isReconnecting = false

    /**
     * Declared after transportLayer is used lazily here, so constructing the monitor forces the
     * transport to be built during SDKDelegate construction.
     */
    private val webrtcStatsMonitor = WebRtcStatsMonitor(
        transportLayer,
        scope = CoroutineScope(Dispatchers.Default),
    )

    /**
     * Degradation updates go through the same fireUpdates path as server notifications, and the
     * last lambda keeps degradationActive in step with the manager.
     */
    internal val trackDegradationManager = TrackDegradationManager(
        store,
        webrtcStatsMonitor.getFlow(),
        centralTrackStatus,
        { updates -> this.fireUpdates(updates) },
        subscribeDegradationAnalyticsGenerator,
    ) { degradationActive.set(it) }

    /**
     * Extra WebRTC stats are collected only while something subscribes to this shared flow: the
     * first subscriber switches collection on, and completion switches it off. WhileSubscribed
     * stops the upstream when the last subscriber leaves, so idle sessions pay no extra cost.
     */
    private val statsFlow: SharedFlow<StatsBundle> = webrtcStatsMonitor.getFlow().onSubscription {
        webrtcStatsMonitor.allowExtraStatsCollection(true)
    }.onCompletion {
        webrtcStatsMonitor.allowExtraStatsCollection(false)
    }.shareIn(
        scope = CoroutineScope(Dispatchers.Default),
        started = SharingStarted.WhileSubscribed()
    )

    /**
     * Both observers share statsFlow and are given a hasJoined check, so they can tell whether the
     * room has been joined when stats arrive.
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
     * Lazy so the audio focus flow is created only when mute-on-phone-call is first used.
     */
    private val muteOnPhoneCalManager by lazy {
        MuteOnPhoneCallManager(
            store,
            hmsAudioManager.audioFocusFlow(transportLayer.analyticsEventsService)
        )
    }

    companion object {
        private const val TAG = "SDKDelegate"
    }
}
