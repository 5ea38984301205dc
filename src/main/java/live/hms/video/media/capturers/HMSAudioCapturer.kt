/*
 * Shares device audio by binding to the screen-capture service and asking it to start audio
 * sharing once connected. start binds with the notification attached to the intent. The connection
 * callback then starts sharing with the projection result data and mixing mode, and launches a
 * coroutine that calls endAudioShare whenever the service's end flow emits. stop cancels that
 * coroutine, stops capture, unbinds and resets state. isBound ties the two halves together, so a
 * connection arriving late does nothing.
 */
package live.hms.video.media.capturers

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.services.HMSScreenCaptureService
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

class HMSAudioCapturer(
    private val context:Context,
    private val hmsPeerConnectionFactory: HMSPeerConnectionFactory,
    private val audioMixingMode: AudioMixingMode,
    private val mediaProjectionPermissionResultData: Intent?,
    screenShareNotification: Notification?,
    endAudioShare: () ->Unit
) : HMSCapturer {

    companion object {
        const val TAG = "HMSAudioCapturer"
    }

    private val audioShareCaptureIntent = Intent(
        context,
        HMSScreenCaptureService::class.java
    ).apply {
        putExtra("hms_screenshare_notification_extra", screenShareNotification)
    }
    private var capturerService: HMSScreenCaptureService? = null
    private var endAudioshareJob: Job?=null
    /**
     * True only between a successful bindService in start and the next stop.
     */
    private var isBound = false

    private val serviceConnection = object : ServiceConnection {

        @RequiresApi(Build.VERSION_CODES.Q)
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A connection that arrives after stop starts nothing.
            if (!isBound) return
            // The binder must be the service's LocalBinder; any other binder makes this cast
            // throw.
            capturerService = (service as HMSScreenCaptureService.LocalBinder).getService()
            capturerService?.startAudioSharing(mediaProjectionPermissionResultData, hmsPeerConnectionFactory,audioMixingMode)

            endAudioshareJob = HMSCoroutineScope.launch {
                capturerService?.endFlow?.collect {
                    endAudioShare()
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the reference is cleared on an unexpected disconnect, so stop afterwards skips
            // stopping capture but still unbinds.
            capturerService = null
        }
    }

    override fun start() {
        // bindService returns false when the service cannot be bound, so a failed start leaves
        // isBound false and stop skips unbinding.
        isBound = context.bindService(
            audioShareCaptureIntent,
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Calling stop before the service connects unbinds, so capture never starts; a second call
     * only cancels the job and logs.
     */
    override fun stop() {
        // Cancelling first stops the collector, so endAudioShare is not called again after stop.
        endAudioshareJob?.cancel()
        capturerService?.stopAudioCaptuer()
        if (isBound) {
            context.unbindService(serviceConnection)
        }
        isBound = false
        capturerService = null
        HMSLogger.v("HMSScreenCapturer", "destroyed from capturer")
    }
}
