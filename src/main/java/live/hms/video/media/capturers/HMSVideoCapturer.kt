/*
 * Drives a WebRTC camera capturer that feeds frames into the given VideoSource, with the capture
 * size and frame rate picked from track settings. Construction creates a SurfaceTextureHelper on
 * its own thread, resolves a device id for the configured facing through HmsCamera, and
 * initializes the capturer against the source's observer, but no frames flow until start is
 * called. The settings and currentCameraDeviceId fields are shared state: format selection reads
 * both, and switchCamera updates both only after WebRTC reports a finished switch. setSettings
 * reapplies resolution, frame-rate and facing changes to a capturer that is already running.
 */
package live.hms.video.media.capturers

import android.content.Context

import kotlinx.coroutines.CompletableDeferred

import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HmsCamera
import live.hms.video.utils.SharedEglContext

import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerationAndroid.CaptureFormat
import org.webrtc.CameraVideoCapturer
import org.webrtc.Size
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

class HMSVideoCapturer(
    val context: Context,
    var source: VideoSource,
    private var settings: HMSVideoTrackSettings,
    private val analyticsEventsService: AnalyticsEventsService,
) : HMSCapturer {


    /**
     * Created once in init for the first device; later camera switches reuse this same instance
     * and only change which device it has open.
     */
    private val capturer: CameraVideoCapturer
    private val surTexture: SurfaceTextureHelper

    // HmsCamera is a camera utility to fetch the camera device ids.
    private var hmsCamera: HmsCamera = HmsCamera(context, analyticsEventsService)
    /**
     * Holds the id of the camera that is actually open, because it is reassigned only in
     * onCameraSwitchDone. getClosestSizeAndFps reads it, so formats always come from the open
     * device.
     */
    private var currentCameraDeviceId: String

    companion object {
        // Thread needed for SurfaceTextureHelper
        private const val LOCAL_CAMERA_CAPTURER_THREAD = "local-camera-capturer-thread"

        const val TAG = "HMSVideoCapturer"
    }


    /**
     * Order matters here: surTexture must exist before capturer.initialize, and
     * currentCameraDeviceId must be set before the handler below builds its log prefix.
     */
    init {
        surTexture = SurfaceTextureHelper.create(LOCAL_CAMERA_CAPTURER_THREAD, SharedEglContext.context)
        // Get the device id for front/back
        // facing request
        currentCameraDeviceId = hmsCamera.getDeviceId(settings.cameraFacing)
        val cameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler {

            // Evaluated once when the handler is created, so after a camera switch these log lines
            // still name the first device.
            private val logPrefix = "DeviceName=${currentCameraDeviceId} CameraVideoCapturer.CameraEventsHandler."

            override fun onCameraError(errorDescription: String?) {
                HMSLogger.e(TAG, "${logPrefix}onCameraError: $errorDescription")
            }

            override fun onCameraDisconnected() {
                HMSLogger.d(TAG, "${logPrefix}onCameraDisconnected")
            }

            override fun onCameraFreezed(errorDescription: String?) {
                HMSLogger.d(TAG, "${logPrefix}onCameraFreezed: $errorDescription")
            }

            override fun onCameraOpening(cameraName: String?) {
                HMSLogger.d(TAG, "${logPrefix}onCameraOpening: $cameraName")
            }

            override fun onFirstFrameAvailable() {
                HMSLogger.d(TAG, "${logPrefix}onFirstFrameAvailable")
            }

            override fun onCameraClosed() {
                HMSLogger.d(TAG, "${logPrefix}onCameraClosed")
            }
        }
        capturer = hmsCamera.enumerator.createCapturer(currentCameraDeviceId, cameraEventsHandler)
        // Frames from the capturer go to the source's capturerObserver and use surTexture's thread
        // and the shared EGL context.
        capturer.initialize(surTexture, context, source.capturerObserver)
    }

    internal suspend fun setSettings(
        newSettings: HMSVideoTrackSettings
    ) {
        // The previous settings are kept only to compare against, so that the capturer is touched
        // only for fields that changed.
        val oldSettings = settings

        settings = newSettings


        // Change of formats //

        if (newSettings.resolution != oldSettings.resolution
            || newSettings.maxFrameRate != oldSettings.maxFrameRate
        ) {
            // Formats come from the camera that is currently open, because the facing switch
            // further down runs only after this step.
            val (size, fps) = getClosestSizeAndFps()
            capturer.changeCaptureFormat(
                size.width,
                size.height,
                fps.max
            )
        }


        if (newSettings.cameraFacing != oldSettings.cameraFacing) {
            // Passing a null listener means a failed switch here is only logged by the device-id
            // overload and is not reported to any caller.
            switchCamera(newSettings.cameraFacing, null)
        }
    }

    suspend fun switchCamera(onAction: HMSActionResultListener?) {
        // Flips the current facing; for example, FRONT becomes BACK, and then the facing overload
        // resolves a device id for it.
        val camera = when (settings.cameraFacing) {
            HMSVideoTrackSettings.CameraFacing.FRONT -> {
                HMSVideoTrackSettings.CameraFacing.BACK
            }
            HMSVideoTrackSettings.CameraFacing.BACK -> {
                HMSVideoTrackSettings.CameraFacing.FRONT
            }
        }

        switchCamera(camera, onAction)
    }

    suspend fun switchCamera(
        face: HMSVideoTrackSettings.CameraFacing,
        onAction: HMSActionResultListener?
    ) {
        // An HMSException, such as getDeviceId finding no camera for the requested face, goes to
        // onAction; other exceptions, cancellation included, reach the caller.
        try {
            val deviceId = hmsCamera.getDeviceId(face)
            switchCamera(deviceId, face, onAction)
        } catch (e: HMSException) {
            onAction?.onError(e)
        }
    }

    suspend fun switchCamera(
        deviceId: String,
        givenFace: HMSVideoTrackSettings.CameraFacing?,
        onAction: HMSActionResultListener?
    ) {
        // Do not switch the camera if it is the same device id.
        if (deviceId == currentCameraDeviceId) {
            HMSLogger.w(
                TAG,
                "switchCamera: Ignoring request to switch from $currentCameraDeviceId -> $deviceId"
            )
            return
        }

        // Assign the face value, whichever is non null.
        val face: HMSVideoTrackSettings.CameraFacing = givenFace ?: run {
            hmsCamera.getCameraFaceFromId(deviceId)
        } ?: run {
            val error = ErrorFactory.TracksErrors.GenericTrack(
                ErrorFactory.Action.TRACK,
                "It cannot be determined if $deviceId is front facing or " +
                        "back facing. Camera was not switched.",
                isTerminal = false
            )
            onAction?.onError(error)
            return
        }

        // Bridges WebRTC's callback into this suspend function. It is completed with null on
        // success or with the error text on failure.
        val deferredError = CompletableDeferred<String?>()

        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {

            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // Settings and device id change only here, so after a failed switch both still
                // describe the old, still-open camera.
                settings.cameraFacing = face
                currentCameraDeviceId = deviceId
                onAction?.onSuccess()
                deferredError.complete(null)
            }

            override fun onCameraSwitchError(errorDescription: String) {
                val error = ErrorFactory.TracksErrors.GenericTrack(
                    action = ErrorFactory.Action.TRACK,
                    description = errorDescription,
                )
                error.isTerminal = false
                onAction?.onError(error)
                deferredError.complete(errorDescription)
            }

        }, deviceId)


        // Suspends until one of the two handler callbacks runs. The error has already gone to
        // onAction, so this only adds a log line.
        deferredError.await()?.let { error ->
            HMSLogger.e(TAG, "Implement onAction to be made aware of these. $error")
        }
    }


    /**
     * Starts capturing with the supported size and frame rate closest to the settings.
     */
    override fun start() {
        // Throws CantAccessCaptureDevice when the open device reports no formats.
        val (size, fps) = getClosestSizeAndFps()
        capturer.startCapture(
            size.width,
            size.height,
            fps.max
        )
    }

    override fun stop() {
        capturer.stopCapture()
    }

    private fun getClosestSizeAndFps(): Pair<Size, CaptureFormat.FramerateRange> {
        // Builds two parallel lists with one entry per supported format. For example, formats
        // 1280x720 and 640x480 give two sizes and two frame-rate ranges.
        val deviceSupportedSizes: MutableList<Size> = mutableListOf()
        val deviceSupportedFps: MutableList<CaptureFormat.FramerateRange> = mutableListOf()
        val formats = hmsCamera.enumerator.getSupportedFormats(currentCameraDeviceId)
        formats.forEach { format ->
            deviceSupportedSizes.add(Size(format.width, format.height))
            deviceSupportedFps.add(
                CaptureFormat.FramerateRange(
                    format.framerate.min,
                    format.framerate.max
                )
            )
        }
        // this is typical of a camera already occupied
        if (deviceSupportedSizes.isEmpty() || deviceSupportedFps.isEmpty()) {
            val videoPublishException = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                ErrorFactory.Action.TRACK,
                "camera",
                "Camera occupied. Sizes was $deviceSupportedSizes and fpsRanges are $deviceSupportedFps both must be non-empty."
            )

            // The failure event is queued and flushed before the throw, so it is sent even though
            // the exception stops capture.
            analyticsEventsService.queue(
                AnalyticsEventFactory.videoPublishFail(videoPublishException)
            ).flush()

            throw (videoPublishException)
        }

        HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Supported Sizes: $deviceSupportedSizes")
        HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Supported FrameRate Ranges: $deviceSupportedFps")

        // With the requested 1280x720 and a supported list of 1920x1080, 1280x720 and 640x480, the
        // exact match 1280x720 is returned.
        val size = CameraEnumerationAndroid.getClosestSupportedSize(
            deviceSupportedSizes,
            settings.resolution.width,
            settings.resolution.height
        )
        // maxFrameRate is the target, and start and setSettings later pass only the chosen range's
        // max to the capturer.
        val fpsRange = CameraEnumerationAndroid.getClosestSupportedFramerateRange(
            deviceSupportedFps,
            settings.maxFrameRate
        )

        HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Using Size=$size FrameRate Range=$fpsRange")

        return Pair(size, fpsRange)
    }


    /**
     * Returns the helper created in init, which is the same one the capturer was initialized with.
     */
    fun getSurfaceTexture() = surTexture

    /**
     * As this is a track(capturer) in this case,
     * input is based on settings.
     */
    fun getInputResolution() =
        Pair(
            Size(
                settings.resolution.width,
                settings.resolution.height
            ),
            settings.maxFrameRate
        )

    /**
     * Uses the requested resolution as stored in settings, not the closest supported size that
     * start would choose.
     */
    fun changeInputFps(fps: Int) {
        capturer.changeCaptureFormat(
            settings.resolution.width,
            settings.resolution.height,
            fps
        )
    }
}
