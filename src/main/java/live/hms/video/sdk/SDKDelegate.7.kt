package live.hms.video.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import live.hms.video.audio.HMSAudioManager
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.sdk.managers.TrackDegradationManager
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.transport.IsQaLink
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

internal class SDKDelegate(
    private val context: Context,
    internal val store: SDKStore,
    appBuild: Int,
    appVersion: String,
    private val offlineAnalyticsPeerInfo: OfflineAnalyticsPeerInfo,
    internal val previewSpeedTestUseCase: SpeedTestUseCase,
    private val getAnalyticsEventUseCase: GetAnalyticsEventUseCase,
    private val connectivityEventNotifier: ConnectivityEventNotifier
) {

    // Deferred early warning for low network speed during preview; cancelled when the user joins.
    internal var lowSpeedDuringPreviewEarlyWarning: Deferred<Unit>? = null

    internal var audioManagerDeviceChangeListener: HMSAudioManager.AudioManagerDeviceChangeListener? = null

    private val isQalink: IsQaLink = IsQaLink(false)

    internal var hmsUpdateListener: HMSUpdateListener? = null

    internal var hmsPreviewListener: HMSPreviewListener? = null

    internal var errorListener: IErrorListener? = null

    internal var isPreviewListenerCalled: Boolean = false

    internal val trackDegradationManager: TrackDegradationManager

    internal val networkObserverUseCase: NetworkObserverUseCase

    internal val rtcStatsObserverUseCase: RtcStatsObserverUseCase

    lateinit var hmsConfig: HMSConfig

    internal var hasJoined: Boolean = false

    internal var nonWebRTCDisableOffer: Boolean = false

    private fun sendPreviewListnerUpdate(localPeer: HMSLocalPeer?) {
        val hmsPreviewListener = hmsPreviewListener
        val room = store.get_room()
        // onPreview needs a listener, a room and a local peer; if any is missing the call is
        // skipped and only logged.
        if (hmsPreviewListener != null && room != null && localPeer != null) {
            // Guards against duplicate onPreview callbacks within one preview; preview resets this
            // flag.
            if (!isPreviewListenerCalled) {
                hmsPreviewListener.onPreview(room, localPeer.allTracks)
                isPreviewListenerCalled = true
                performanceMeasurement.firePreviewPerformanceMeasurementEvent(true)
            }
        } else {
            HMSLogger.e("SDKDelegate", "onRoleChangeHandled() :: hmsPreviewListener is null")
        }
    }

    fun switchAudioMode(audioDevice: HMSAudioManager.AudioDevice) {
        // Remote tracks are unmuted before the route changes.
        store.muteAllRemoteTracks(false)
        hmsAudioManager.selectAudioDevice(audioDevice)
    }

    fun setAudioDeviceChangeListener(audioManagerDeviceChangeListener: HMSAudioManager.AudioManagerDeviceChangeListener) {
        this.audioManagerDeviceChangeListener = audioManagerDeviceChangeListener
    }

    fun getAudioOutputRouteType(): HMSAudioManager.AudioDevice =
            hmsAudioManager.selectedAudioDevice

    /**
     * A copy is returned so callers cannot change the manager's device set.
     */
    fun getAvailableAudioDevicesList(): List<HMSAudioManager.AudioDevice> =
            hmsAudioManager.audioDevices.toList()

    private fun onPeerListNotificationHandled() = HMSCoroutineScope.launch {
        // Without a room, onJoin is not sent and no join measurement is flushed, but track
        // degradation handling still starts.
        val room = store.get_room() ?: return@launch trackDegradationManager.onJoin()
        val perfMeasurement = performanceMeasurement.end(EVENT_TYPE.JOIN_CALL)
        perfMeasurement.flushJoin(true)

        offlineAnalyticsPeerInfo.joined()

        val hmsUpdateListener = hmsUpdateListener
        hmsUpdateListener?.onJoin(room)

        trackDegradationManager.onJoin()
    }


    suspend fun preview(config: HMSConfig, listener: HMSPreviewListener): Unit =
            withContext(Dispatchers.Main) {
                // The error listener is only redirected to the preview listener before a join, so
                // a preview started after joining keeps join errors going to the update listener.
                if (!hasJoined) {
                    this@SDKDelegate.errorListener = listener
                }
                isQalink.updateIsQaLink(config)
                performanceMeasurement.startPreview()
                // An open socket means a preview or join is already running, so a second preview
                // is refused and store state is left untouched.
                if (transportLayer.isSocketConnectionOpen()) {
                    listener.onError(ErrorFactory.WebsocketMethodErrors.PreviewAlreadyStarted(action = ErrorFactory.Action.PREVIEW))
                    return@withContext
                }
                // Reset so the new preview fires onPreview exactly once, even if an earlier
                // preview already fired it.
                isPreviewListenerCalled = false
                store.initWithConfig(config)
                val localPeer = store.getLocalPeer()

                // update analytics params with local peer
                transportLayer.updateAnalyticsParams(
                    config.authtoken, null, localPeer = localPeer,
                    room = store.get_room()
                )

                withContext(HMSCoroutineScope.coroutineContext) {
                    previewLocalPeer(
                        localPeer = localPeer,
                        sdkDelegate = this@SDKDelegate,
                        hmsPreviewListener = listener,
                        config = config
                    )
                }
            }

    suspend fun join(
        config: HMSConfig,
        hmsUpdateListener: HMSUpdateListener
    ): Unit = withContext(Dispatchers.Main) {
        // A second join is reported as AlreadyJoined and changes no state, including the stored
        // config and listeners.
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

        // Preview-time network checks are stopped before joining so their warnings and speed tests
        // do not run during the call.
        lowSpeedDuringPreviewEarlyWarning?.cancel()
        previewSpeedTestUseCase.close()

        this@SDKDelegate.errorListener = hmsUpdateListener
        this@SDKDelegate.hmsUpdateListener = hmsUpdateListener

        val localPeer: HMSLocalPeer?

        try {
            // If the config cannot initialise the store, the join measurement is closed as failed
            // before the error is reported, so it is never left open.
            store.initWithConfig(config)
        } catch (ex: HMSException) {
            val perfMeasurement = performanceMeasurement.end(EVENT_TYPE.JOIN_CALL)
            perfMeasurement.flushJoin(false)
            hmsUpdateListener.onError(ex)
            return@withContext
        }

        localPeer = store.getLocalPeer()

        // With no local peer the join goes no further and only logs, and no listener is told.
        if (localPeer == null) {
            HMSLogger.e("SDKDelegate", "Local Peer is null")
        } else {
            withContext(HMSCoroutineScope.coroutineContext) {
                joinLocalPeer(this@SDKDelegate, config, localPeer)
            }
        }

        // Analytics params are updated even when the local peer is null, so they always reflect
        // the latest config and room.
        transportLayer.updateAnalyticsParams(
            config.authtoken, null, localPeer = localPeer,
            room = store.get_room()
        )

    }


    internal fun shouldJoinAsWebrtcPeer(): Boolean {
        // When offers are disabled for non-WebRTC peers, the local peer's flag decides; a missing
        // local peer counts as not WebRTC.
        return if (nonWebRTCDisableOffer) {
            this.store.getLocalPeer()?.isWebrtcPeer ?: false
        } else {
            true
        }
    }

    private fun startAudioManager() {
        // Starting is skipped when the audio manager already runs, so repeated calls do not
        // register callbacks twice.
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
                    // Device changes are handled on the main thread; the internal handler runs
                    // before the app listener so the app sees updated state.
                    HMSCoroutineScope.launch(Dispatchers.Main) {
                        onAudioDeviceChangedSuspended(selectedAudioDevice, availableAudioDevices)
                        audioManagerDeviceChangeListener?.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices)
                    }

                }

                override fun onError(error: HMSException?) {
                    HMSLogger.d("SDKDelegate", "onAudioManagerDeviceChange: Error ${error?.description}")
                }
            })
        }
    }

    /**
     * Marking joined here makes later join calls fail with AlreadyJoined and stops preview from
     * replacing the error listener.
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

    internal suspend fun onJoinError(exception: HMSException) {
        // Clearing the flag and the room lets the app retry join after a failure.
        hasJoined = false

        val perfMeasurement = performanceMeasurement.end(EVENT_TYPE.JOIN_CALL)
        perfMeasurement.flushJoin(false)

        hmsUpdateListener?.onError(exception)
        store.set_room(null)
    }

}
