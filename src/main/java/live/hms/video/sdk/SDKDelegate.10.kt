package live.hms.video.sdk

import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.utils.HMSCoroutineScope

/**
 * Each action runs on HMSCoroutineScope, so the call returns at once and the outcome arrives later
 * through the listener, on whatever thread that scope uses.
 */
class SDKDelegate {

    /**
     * Must be initialised before any action runs; otherwise the launched coroutine throws
     * UninitializedPropertyAccessException, which the HMSException handlers do not catch.
     */
    private lateinit var store: SDKStore

    fun changeTrackState(
        hmsTrack: HMSTrack,
        mute: Boolean,
        hmsActionResultListener: HMSActionResultListener
    ) {
        HMSCoroutineScope.launch {
            try {
                // No callback is made when no peer owns the track.
                val peer = store.getPeerByTrackId(hmsTrack.trackId) ?: return@launch
                // The owner's peer ID is sent with the track, so the request targets that peer's
                // track rather than the local one.
                transportLayer.changeTrackState(hmsTrack, peer.peerID, mute)
                // onSuccess is reached only when the transport call returns without throwing.
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                // Only HMSException is reported to the listener; any other exception escapes the
                // coroutine with no callback.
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
                // A null type, source or roles is passed through unchanged; the local peer ID
                // identifies who made the request.
                transportLayer.changeTrackState(mute, type, source, roles, store.getLocalPeerId())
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

}
