package live.hms.video.sdk

import android.content.Context
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.connection.stats.quality.HMSNetworkObserver
import live.hms.video.error.HMSException
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.utils.HMSCoroutineScope

internal class SDKDelegate(private val appContext: Context) {
    private val store: SDKStore = SDKStore()
    private var hmsUpdateListener: HMSUpdateListener? = null
        set(value) {
            field = value
            hmsInteractivityCenter.hmsUpdateListener = value
        }

    private val networkObserverUseCase = NetworkObserverUseCase()

    private val rtcStatsObserverUseCase = RtcStatsObserverUseCase()


    fun changeName(name: String, hmsActionResultListener: HMSActionResultListener) {
        // Runs on HMSCoroutineScope, so the listener is called from that scope and not on the
        // caller's thread; the method returns before the rename completes.
        HMSCoroutineScope.launch {
            try {
                val transportLayer =
                    getTransportLayer()
                transportLayer.changeName(name)
            } catch (e: HMSException) {
                hmsActionResultListener.onError(e)
                // Stops here so a failed server call never also reports success or changes the
                // local peer.
                return@launch
            }

            // Runs only after the server accepted the change; the local peer is renamed and
            // NAME_CHANGED fired here so listeners never see a name the server rejected.
            try {
                // With no local peer in the store, the update is skipped but onSuccess is still
                // called.
                store.getLocalPeer()?.apply {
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
        HMSCoroutineScope.launch {
            try {
                val transportLayer =
                    getTransportLayer()
                transportLayer.changeMetadata(metadata)
            } catch (e: HMSException) {
                hmsActionResultListener.onError(e)
                return@launch
            }

            // Same order as changeName: the local metadata changes only after the transport call
            // succeeded.
            try {
                store.getLocalPeer()?.apply {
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
        // Called synchronously on the caller's thread, unlike the launched methods above.
        getTransportLayer().setAudioMixingMode(audioMixingMode)
    }

    fun setAudioMode(audioMode: Int) {
        HMSCoroutineScope.launch {
            withContext(HMSCoroutineScope.coroutineContext) {
                audioManager.setAudioMode(audioMode)
            }
        }
    }

    fun getSessionMetadata(hmsSessionMetadataListener: HMSSessionMetadataListener) {
        HMSCoroutineScope.launch {
            // Only this method has no try/catch and no error callback; an exception from the
            // transport call never reaches the listener.
            val metadata = getTransportLayer().getSessionMetadata()
            hmsSessionMetadataListener.onSuccess(metadata)
        }
    }

    fun changeSessionMetadata(
        metadata: String?,
        hmsActionResultListener: HMSActionResultListener
    ) {
        HMSCoroutineScope.launch {
            try {
                // A null metadata value is passed to the transport unchanged.
                getTransportLayer().changeSessionMetadata(metadata)
            } catch (e: HMSException) {
                hmsActionResultListener.onError(e)
                return@launch
            }

            // Nothing local is updated here; success only means the transport call returned.
            try {
                hmsActionResultListener.onSuccess()
            } catch (e: HMSException) {
                hmsActionResultListener.onError(e)
            }
        }
    }
    companion object {
    }
}
