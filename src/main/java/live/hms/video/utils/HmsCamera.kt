package live.hms.video.utils

import android.content.Context
import android.util.AndroidException
import live.hms.video.error.ErrorFactory
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSVideoTrackSettings
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator

/**
 * The device's cameras: Camera2 where supported, else Camera1, and lookups between camera ids and
 * facings.
 */
internal class HmsCamera(
    context: Context,
    private val analyticsEventsService: AnalyticsEventsService
) {

    /**
     * Picked once, when the object is built; every lookup below asks the same enumerator.
     */
    val enumerator: CameraEnumerator =
        if (Camera2Enumerator.isSupported(context)) {
            HmsCameraEnumerator(context)
        } else {
            Camera1Enumerator(false)
        }

    /**
     * The first camera with facing [face].
     * @throws live.hms.video.error.HMSException CantAccessCaptureDevice when there is none or the
     * cameras cannot be listed; the failure is also sent to analytics.
     */
    fun getDeviceId(face: HMSVideoTrackSettings.CameraFacing): String {
        try {
            // Cameras are tried in the enumerator's order, and the first one with the facing wins.
            return enumerator.deviceNames.first {
                when (face) {
                    HMSVideoTrackSettings.CameraFacing.FRONT -> enumerator.isFrontFacing(it)
                    HMSVideoTrackSettings.CameraFacing.BACK -> enumerator.isBackFacing(it)
                }
            }
        } catch (e: NoSuchElementException) {
            // The names are listed again here so that the error shows every camera seen.
            throw publishFailure(
                "No camera device found for $face among ${enumerator.deviceNames.contentToString()}"
            )
        } catch (e: AndroidException) {
            // Camera access failures derive from AndroidException; a null message becomes the text
            // "null".
            throw publishFailure(e.message.toString())
        }
    }

    /**
     * Null for a camera that is neither front nor back facing.
     */
    fun getCameraFaceFromId(deviceId: String): HMSVideoTrackSettings.CameraFacing? = when {
        enumerator.isFrontFacing(deviceId) -> HMSVideoTrackSettings.CameraFacing.FRONT
        enumerator.isBackFacing(deviceId) -> HMSVideoTrackSettings.CameraFacing.BACK
        else -> null
    }

    /**
     * Returns the error without throwing it, so each caller throws it from its own catch.
     */
    private fun publishFailure(message: String) =
        ErrorFactory.TracksErrors.CantAccessCaptureDevice(ErrorFactory.Action.TRACK, "camera", message)
            .also {
                // Flushed at once, since the throw can end the track set-up before a later flush.
                analyticsEventsService.queue(AnalyticsEventFactory.videoPublishFail(it)).flush()
            }
}
