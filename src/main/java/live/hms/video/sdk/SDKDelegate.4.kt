package live.hms.video.sdk

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import kotlinx.coroutines.launch
import live.hms.video.error.ErrorFactory
import live.hms.video.media.capturers.HMSCapturer
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoResolution
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

class SDKDelegate {

    private val TAG = "SDKDelegate"
    private lateinit var store : SDKStore
    private lateinit var applicationContext: Context
    private lateinit var hmsTrackSettings: HMSTrackSettings
    private lateinit var transportState: TransportState

    private var isScreenShared = false
    private var isAudioShared = false
    private var audioShareCapturer : HMSCapturer? = null

    fun startScreenshare(
        resultListener: HMSActionResultListener,
        mediaProjectionPermissionResultData: Intent?,
        screenShareNotification: Notification?
    ) {

        // The flag is checked before launching, and a second call while sharing only logs an error
        // without calling the listener.
        if(!isScreenShared) {
            HMSCoroutineScope.launch {
                val screenshareRole = store.getRole()
                // Missing role or screen publish settings fall back to 30 fps at 1920x1080.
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

    fun stopScreenshare(resultListener: HMSActionResultListener) {
        HMSLogger.d(TAG, "transport state : $transportState")
        // Unpublishing is only attempted while joined; in any other state the listener gets an
        // error right away.
        if (transportState == TransportState.Joined){
            HMSCoroutineScope.launch {
                //confirm that the transport layer action went through first and then hit success callback
                getTransportLayer().unpublishScreenshare()
                // The flag is cleared and success reported only after unpublishScreenshare
                // returns, before the local peer is updated.
                setScreenShared(false)
                resultListener.onSuccess()
                // update room state and fire events
                store.getLocalPeer()?.let {
                    // Only the first auxiliary track with source "screen" is removed, and a
                    // TRACK_REMOVED update is fired only when one exists.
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
            // The message includes the current transport state so the log shows why the call was
            // refused.
            val errorMsg = "stopScreenshare :: Cannot unpublish screenshare because transportis in ${transportState} state"
            HMSLogger.e(TAG, errorMsg)
            val hmsException = ErrorFactory.TracksErrors.GenericTrack(
                ErrorFactory.Action.TRACK,
                errorMsg
            )
            resultListener.onError(hmsException)
        }

    }

    fun startAudioshare(
        resultListener: HMSActionResultListener,
        mediaProjectionPermissionResultData: Intent?,
        audioMixingMode: AudioMixingMode,
        screenShareNotification: Notification?
    ) {
        // The already-shared check runs inside the coroutine, so it reads the state at the time
        // the job runs rather than when the call was made.
        HMSCoroutineScope.launch {
            if (!isAudioShared()) {
                // Any exception from setting the audio mode, building the capturer or starting it
                // is caught here and reported through onError instead of escaping the coroutine.
                val result = kotlin.runCatching {
                    getHmsAudioManager().setAudioMode(AudioManager.MODE_NORMAL)
                    audioShareCapturer = getTransportLayer().getAudioShareCapturer(applicationContext,mediaProjectionPermissionResultData,audioMixingMode, screenShareNotification)
                    audioShareCapturer?.start()
                    audioShareCapturer
                }
                // A null capturer still counts as success, because only a thrown exception makes
                // the result fail.
                if (result.isSuccess) {
                    resultListener.onSuccess()
                    setAudioShared(true)
                } else {
                    setAudioShared(false)
                    resultListener.onError(
                        ErrorFactory.GenericErrors.Unknown(ErrorFactory.Action.NONE,"Failed to share audio",
                            result.exceptionOrNull() ?: UnknownError()
                        )
                    )
                }
            }
        }
    }

    fun stopAudioshare(resultListener: HMSActionResultListener) {
        HMSCoroutineScope.launch {
            // When no capturer exists, neither onSuccess nor onError is called, yet the shared
            // flag is still cleared below.
            audioShareCapturer?.let {
                it.stop()
                resultListener.onSuccess()
            }
            setAudioShared(false)
        }
    }

}
