package live.hms.video.sdk

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.SharedFlow
import live.hms.video.audio.HMSAudioManager
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.degredation.WebRtcStatsMonitor
import live.hms.video.connection.subscribe.RemoteTrackFactory
import live.hms.video.media.capturers.HMSCapturer
import live.hms.video.media.settings.HMSLogSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.sdk.managers.ActiveSpeakerManager
import live.hms.video.sdk.managers.BroadcastManager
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
import live.hms.video.sdk.models.FrameworkInfo
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.signal.init.InitConfig
import live.hms.video.transport.IsQaLink
import live.hms.video.transport.models.TransportState

/**
 * Holds the state and collaborators of one SDK session. Most fields are lateinit and throw if they
 * are read before they are assigned, so anything touching them must run after setup.
 */
internal class SDKDelegate() {
    companion object {
        private const val TAG = "SDKDelegate"
    }

    private lateinit var applicationContext: Context
    private lateinit var hmsTrackSettings: HMSTrackSettings
    private lateinit var hmsLogSettings: HMSLogSettings
    internal lateinit var store: SDKStore
    private lateinit var frameworkInfo: FrameworkInfo
    private lateinit var offlineAnalyticsPeerInfo: OfflineAnalyticsPeerInfo
    internal lateinit var previewSpeedTestUseCase: SpeedTestUseCase
    /**
     * Stays null until an early warning about low speed during preview has been started.
     */
    internal var lowSpeedDuringPreviewEarlyWarning : Deferred<Unit>? = null
    internal lateinit var degradationActive : AtomicBoolean
    internal var initConfig: InitConfig? = null

    /**
     * Null means no local video mute state has been recorded yet, which is different from false.
     */
    internal var isLastLocalVideoTrackMuted: Boolean? = null

    internal var audioManagerDeviceChangeListener: HMSAudioManager.AudioManagerDeviceChangeListener? = null

    /**
     * Built on first use only. The constructor arguments are passed as given: 3 and 3 * 1000 =
     * 3000.
     */
    private val performanceMeasurement by lazy {
        PerformanceMeasurement(3, 3 * 1000)
    }

    private var audioShareCapturer: HMSCapturer? = null

    internal lateinit var subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator

    private lateinit var centralTrackStatus: CentralTrackStatus

    private lateinit var trackFactory: RemoteTrackFactory
    private lateinit var transportObserver: TransportObserver
    private lateinit var isQalink : IsQaLink

    /**
     * Lazy because it reads applicationContext and isQalink when it is first built. Touching it
     * before both are assigned throws UninitializedPropertyAccessException.
     */
    private val transportLayer by lazy {
        TransportLayer(
            hmsLogger = LogUtils.logger,
            transportObserver = { emitEvent(Pair("transport", it)) },
            networkObserver = { emitEvent(Pair("network", it)) },
            androidInfo = AndroidInfo(LogUtils.logger, "HMSSdk"),
            networkInfoChecker = NetworkInfoChecker(connectivityManager = this.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager),
            iceServerProvider = object: IAuthTokenProvider {
                // ICE server tokens come from mutableGetAuthToken on each request rather than from
                // a value captured once.
                override fun getToken(role: String): Deferred<String> = mutableGetAuthToken(role)
            },
            isQAlink = this.isQalink
        )
    }
    internal lateinit var transportState : TransportState

    /**
     * The audio manager needs applicationContext, so it can only be created after that is set.
     */
    private val hmsAudioManager by lazy {
        HMSAudioManager(
            context = applicationContext,
            audioDeviceChangeListener = object : HMSAudioManager.AudioManagerDeviceChangeListener {
                override fun onDeviceChanged(
                    updatedAudioDevice: AudioDevice,
                    availableAudioDevice: Set<AudioDevice>,
                    selectedAudioDevice: AudioDevice?,
                ) {
                    // Device changes are forwarded to whichever listener is assigned at the moment
                    // of the change. If none is assigned, the change is dropped.
                    audioManagerDeviceChangeListener?.onDeviceChanged(
                        updatedAudioDevice, availableAudioDevice, selectedAudioDevice
                    )
                }
            }
        )
    }

    internal var hmsUpdateListener: HMSUpdateListener? = null
    internal var hmsPreviewListener: HMSPreviewListener? = null

    internal var errorListener: IErrorListener? = null
    /**
     * Flags which of the preview or update listeners has already been notified.
     */
    internal var isPreviewListenerCalled = false

    internal lateinit var activeSpeakerManager: ActiveSpeakerManager
    private lateinit var broadcastManager: BroadcastManager

    private lateinit var onPeerJoinManager: OnPeerJoinManager
    private lateinit var onPeerLeaveManager: OnPeerLeaveManager
    internal lateinit var onPolicyChangeManager: OnPolicyChangeManager
    private lateinit var onRoleChangeRequestManager: OnRoleChangeRequestManager

    private lateinit var onPeerUpdateManager: OnPeerUpdateManager
    private lateinit var onPeerNetworkUpdateManager: OnPeerNetworkUpdateManager
    private lateinit var onTrackAddManager: OnTrackAddManager
    private lateinit var onTrackRemoveManager: OnTrackRemoveManager
    private lateinit var onTrackUpdateManager: OnTrackUpdateManager
    private lateinit var onPeerRemovedManager: OnPeerRemovedManager
    private lateinit var onTrackUpdateRequestedManager: TrackUpdateRequestedManager
    private lateinit var onRecordingUpdateManager: RecordingUpdateManager
    private lateinit var onRtmpUpdateManager: RtmpUpdateManager
    private lateinit var onHLSUpdateManager: HLSUpdateManager
    private lateinit var onTrackLayerUpdateManager: TrackLayerUpdateManager
    private lateinit var initialPeerListManager: InitialPeerListManager
    private lateinit var reconnectPeerListManager: ReconnectPeerListManager

    private lateinit var webrtcStatsMonitor: WebRtcStatsMonitor
    internal lateinit var trackDegradationManager: TrackDegradationManager
    private lateinit var statsFlow: SharedFlow<StatsBundle>
    internal lateinit var networkObserverUseCase: NetworkObserverUseCase
    internal lateinit var rtcStatsObserverUseCase: RtcStatsObserverUseCase

    /**
     * Both !! operators throw when this is first accessed if there is no local peer or no update
     * listener yet. After the first access, the captured peer and listener stay fixed for the
     * lifetime of this delegate, even if the fields are later reassigned.
     */
    private val muteOnPhoneCalManager by lazy {
        MuteOnPhoneCallManager(
            localPeer = store.getLocalPeer()!!,
            hmsUpdateListener = hmsUpdateListener!!,
            hmsAudioManager = hmsAudioManager
        )
    }

    internal var hasJoined = false
    internal var isOnPolicyChangeHandled = false
    internal var isReconnecting = false
    private var isScreenShared :Boolean = false
    private var isAudioShared :Boolean = false
    internal var sssd :Boolean = false
    internal var nonWebRTCDisableOffer :Boolean = false

    /**
     * This is public while the rest of the state is internal or private. It is lateinit and must
     * be assigned before it is read.
     */
    lateinit var hmsConfig: HMSConfig

    // Used to determine if the user is waiting for policy check to get completed in join API
    internal var waitingForPolicyToJoin  = false

}
