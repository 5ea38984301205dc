/*
 * Runs an Android foreground service that owns screen video capture and system audio capture for a
 * screen share. A client binds first, and onBind moves the service to the foreground with the
 * caller's notification or a default one. LocalBinder then hands back the instance so that
 * startScreenCapture and startAudioSharing can be called. Captured frames pass through a
 * CapturerObserver relay into the caller's VideoSource, and each frame is also checked for a
 * rotation. The stop methods and onDestroy release the capturer, texture helper and audio mixing,
 * while an ACTION_STOP intent only emits on endFlow and leaves the teardown to its collector.
 */
package live.hms.video.services

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSUtils
import live.hms.video.utils.SharedEglContext
import org.webrtc.CapturerObserver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSource

/**
 * A foreground service is used to capture screen data in the background.
 */
class HMSScreenCaptureService : Service()  {

    companion object {
        const val LOCAL_SCREEN_CAPTURER_THREAD = "local-screen-capturer-thread"
        const val SCREEN_WIDTH = "screen_width"
        const val SCREEN_HEIGHT = "screen_height"
        const val PERMISSION_RESULT_DATA = "permission_result_data"

        const val ACTION_START = "AudioCaptureService:Start"
        const val ACTION_STOP = "AudioCaptureService:Stop"
        private const val SERVICE_ID = 123
        private const val NOTIFICATION_CHANNEL_ID = "ScreenCapture channel"

        /**
         * Builds the PendingIntent that sends ACTION_STOP to this service, which onStartCommand
         * turns into an endFlow emission.
         */
        fun getStopScreenSharePendingIntent(context: Context): PendingIntent {
            // stop self intent
            val stopSelf = Intent(context, HMSScreenCaptureService::class.java).also {
                it.action = ACTION_STOP
            }

            // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used
            // there; older versions use FLAG_UPDATE_CURRENT, which reuses and updates any existing
            // intent with request code SERVICE_ID.
            val stopSelfPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getService(context, SERVICE_ID, stopSelf,
                    PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getService(context, SERVICE_ID, stopSelf,
                    PendingIntent.FLAG_UPDATE_CURRENT)
            }

            return stopSelfPendingIntent
        }
    }

    private val TAG: String = HMSScreenCaptureService::class.java.simpleName

    /**
     * Lets a client bound in the same process call the service's methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): HMSScreenCaptureService = this@HMSScreenCaptureService
    }

    private var screenCapturerAndroid: ScreenCapturerAndroid? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var hmsPeerConnectionFactory: HMSPeerConnectionFactory? = null
    private val mBinder: IBinder = LocalBinder()
    private var customerNotification: Notification? = null
    /**
     * Has no replay, so a true emitted while nothing collects is dropped.
     */
    val endFlow = MutableSharedFlow<Boolean>()

    /**
     * Orientation at the last capture-format swap; starts at 0 and is compared through HMSUtils.
     */
    private var oldOrientation : Int = 0

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        // The channel must match the one the foreground notification posts to, so a caller
        // notification's channel id wins over the default; re-creating an existing id does not
        // duplicate the channel.
        val channelId = customerNotification?.channelId ?: NOTIFICATION_CHANNEL_ID
        val serviceChannel = NotificationChannel(
            channelId,
            "Screen Capture Service Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = applicationContext.getSystemService(
            NotificationManager::class.java
        )
        manager!!.createNotificationChannel(serviceChannel)
    }

    fun startScreenCapture(
        mediaProjectionPermissionResultData: Intent?,
        hmsVideoTrackSettings: HMSVideoTrackSettings,
        source: VideoSource
    ) {

        // The projection's onStop callback only logs; it neither stops capture nor emits on
        // endFlow.
        screenCapturerAndroid = ScreenCapturerAndroid(
            mediaProjectionPermissionResultData,
            object : MediaProjection.Callback() {
                override fun onStop() {
                    HMSLogger.e("HMSScreenCapturer", "onstop of screen capturer")
                }
            })

        // Frames are produced as textures on a dedicated thread with this name, using the shared
        // EGL context.
        surfaceTextureHelper = SurfaceTextureHelper.create(
            LOCAL_SCREEN_CAPTURER_THREAD,
            SharedEglContext.context
        )
        // Every observer callback is forwarded unchanged to the source; the only addition is the
        // orientation check after each frame is delivered.
        screenCapturerAndroid?.initialize(
            surfaceTextureHelper,
            applicationContext,
            object : CapturerObserver {
                override fun onCapturerStarted(success: Boolean) {
                    source.capturerObserver.onCapturerStarted(success)
                }

                override fun onCapturerStopped() {
                    source.capturerObserver.onCapturerStopped()
                }

                override fun onFrameCaptured(frame: VideoFrame?) {
                    source.capturerObserver.onFrameCaptured(frame)
                    frame?.let {
                        checkForOrientationChange(it)
                    }
                }

            })

        // Starts from the device's pixel size, then caps it with applySizeConstraint before
        // capturing at 30 fps.
        var screenSize = HMSUtils.getDeviceWidthAndHeight(applicationContext)
        screenSize = HMSUtils.applySizeConstraint(screenSize)

        screenCapturerAndroid?.startCapture(
            screenSize.x,
            screenSize.y,
            30
        )
    }

    // Swaps the capture dimensions when the device orientation changes
    private fun checkForOrientationChange(frame: VideoFrame) {
        var newOrientation = HMSUtils.getOrientation(applicationContext)
        // A swap passes the frame's height as the width; a 1080x1920 portrait frame after rotation
        // sets the format to 1920x1080.
        if (HMSUtils.hasOrientationChange(newOrientation, oldOrientation)) {
            oldOrientation = newOrientation
            screenCapturerAndroid?.changeCaptureFormat(
                frame.buffer.height,
                frame.buffer.width,
                30
            )
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    internal fun startAudioSharing(
        mediaProjectionPermissionResultData: Intent?,
        hmsPeerConnectionFactory: HMSPeerConnectionFactory,
        audioMixingMode: AudioMixingMode
    ) {
        // Kept so that stopAudioCaptuer and onDestroy can stop the mixing later.
        this.hmsPeerConnectionFactory = hmsPeerConnectionFactory
        val mMediaProjectionManager = applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Rebuilds a MediaProjection from the permission data, treating the result as RESULT_OK;
        // the data must be non-null.
        val mediaProjection: MediaProjection = mMediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData!!)
        hmsPeerConnectionFactory.startAudioMixing(mediaProjection, audioMixingMode)
    }

    /**
     * stopSelf only ends the started state; while clients stay bound Android keeps the service
     * alive, and onDestroy runs later.
     */
    fun stopScreenCapturer() {
        screenCapturerAndroid?.stopCapture()
        stopSelf()
    }

    fun stopAudioCaptuer() {
        hmsPeerConnectionFactory?.stopAudioMixing()
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder {
        /**
         * Once the intent is loaded; we will take customer specified notification data to
         * create the foreground service
         */
        this.customerNotification = intent?.run {
            // The caller may supply its own notification under this extra key; without it, a
            // default one is built below.
            getParcelableExtra("hms_screenshare_notification_extra")
        }
        HMSLogger.v(TAG, "Is customer intent null? ${customerNotification == null}")

        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        // Make the notification persistent
        val notification = customerNotification ?: NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Service running in background")
            .setContentText("Screen Capture is running in background")
            .build()

        // Entering the foreground here is what lets capture go on while the app is in the
        // background.
        startForeground(
            SERVICE_ID,
            notification
        )

        return mBinder
    }

    override fun onDestroy() {
        HMSLogger.v(TAG, "Being destroyed from the service")
        // Capture stops before the helper is disposed, and these calls may repeat work already
        // done by the stop methods.
        screenCapturerAndroid?.stopCapture()
        // The capture thread is released once capture has stopped.
        surfaceTextureHelper?.dispose()

        hmsPeerConnectionFactory?.stopAudioMixing()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The base implementation supplies the restart policy, and this method leaves it
        // unchanged.
        val returnValue = super.onStartCommand(intent, flags, startId)

        if (intent?.action == HMSScreenCaptureService.ACTION_STOP) {
            // emit is a suspend call, so it runs in HMSCoroutineScope; any other action is
            // ignored.
            HMSCoroutineScope.launch {
                endFlow.emit(true)
            }
        }

        return returnValue
    }
}
