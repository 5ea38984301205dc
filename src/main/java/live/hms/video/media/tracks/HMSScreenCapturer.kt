package live.hms.video.media.tracks

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.services.HMSScreenCaptureService
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.VideoSource

internal class HMSScreenCapturer constructor(private val context: Context,
                                    private val source: VideoSource,
                                    private val mediaProjectionPermissionResultData: Intent?,
                                    private val hmsVideoTrackSettings: HMSVideoTrackSettings,
                                    screenShareNotification: Notification?,
                                    endScreenShare: () -> Unit) : HMSCapturer {
    private var endScreenshareJob: Job? = null

    private var capturerService : HMSScreenCaptureService? = null

    private val screenShareCaptureIntent = Intent(
        this.context,
        HMSScreenCaptureService::class.java
    ).apply {
        this.putExtra("hms_screenshare_notification_extra", screenShareNotification)
    }

    companion object {
        const val TAG = "HMSScreenCapturer"
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The binder is cast to the local binder type, so the service must run in this
            // process.
            val binder = service as HMSScreenCaptureService.LocalBinder

            capturerService = binder.getService()
            // Capture begins only here, asynchronously after bindService, not when start()
            // returns.
            capturerService?.startCapture(
                mediaProjectionPermissionResultData,
                hmsVideoTrackSettings,
                source
            )
            // Ends the screen share whenever the service signals on its end flow
            endScreenshareJob = HMSCoroutineScope.launch {
                capturerService?.endFlow?.collect {
                   endScreenShare()
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing the reference means a later stop() skips stopCapturer and unbindService.
            capturerService = null
        }
    }

    private fun startCapturer() {
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(screenShareCaptureIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun start() {
        startCapturer()
    }

    override fun stop() {
        // Cancelling first keeps a late end signal from calling endScreenShare after the capturer
        // has already been stopped.
        endScreenshareJob?.cancel()
        // Stopping and unbinding happen only while a service is connected; before the connection
        // callback, or after a disconnect, stop() just clears state.
        capturerService?.let {
            it.stopCapturer()
            context.unbindService(serviceConnection)
        }
        capturerService = null

        HMSLogger.v(TAG, "destroyed from capturer")
    }
}
