package live.hms.video.media.capturers

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.services.HMSScreenCaptureService
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.VideoSource

internal class HMSScreenCapturer(
    private val context: Context,
    private val source: VideoSource,
    private val mediaProjectionPermissionResultData: Intent?,
    private val hmsVideoTrackSettings: HMSVideoTrackSettings,
    screenShareNotification: Notification?,
    endScreenShare: () -> Unit
) : HMSCapturer {

    /**
     * The notification travels to the service as an intent extra; a null notification is still put
     * under the same key.
     */
    private val screenShareCaptureIntent = Intent(context, HMSScreenCaptureService::class.java).apply {
        putExtra("hms_screenshare_notification_extra", screenShareNotification)
    }

    var capturerService: HMSScreenCaptureService? = null
    private var endScreenshareJob: Job? = null
    private var isBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            // A connection that arrives after stop starts nothing.
            if (!isBound) return
            // The binder is cast directly, so this connection only works with the local in-process
            // binder of HMSScreenCaptureService.
            capturerService = (iBinder as HMSScreenCaptureService.LocalBinder).getService()
            capturerService?.startScreenCapture(
                mediaProjectionPermissionResultData,
                hmsVideoTrackSettings,
                source
            )

            // Ends the screen share whenever the service signals that capture has ended
            endScreenshareJob = HMSCoroutineScope.launch {
                capturerService?.endFlow?.collect {
                    endScreenShare()
                }
            }
        }
        override fun onServiceDisconnected(componentName: ComponentName?) {
            capturerService = null
        }
    }
    
    private fun startCapturer() {
        // BIND_AUTO_CREATE creates the service on demand, and capture only begins once
        // onServiceConnected runs, not when this call returns.
        isBound = context.bindService(screenShareCaptureIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun start() {
        startCapturer()
    }

    override fun stop() {
        // Cancel the end-flow collector first, so that stopping capture here does not call
        // endScreenShare back into the caller that is already stopping.
        endScreenshareJob?.cancel()
        capturerService?.stopScreenCapturer();
        if (isBound) {
            // Unbinding is skipped when the bind was never made; calling unbindService for a
            // connection that was never bound throws IllegalArgumentException. A bind that has
            // not connected yet is unbound too, so capture never starts.
            context.unbindService(serviceConnection)
        }
        isBound = false
        capturerService = null
        HMSLogger.v(TAG, "destroyed from capturer")
    }
    
    companion object {
        const val TAG = "HMSScreenCapturer"
    }
}
