package live.hms.video.media.tracks

import android.content.Context
import android.util.AndroidException
import java.util.NoSuchElementException
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.ErrorFactory.Action
import live.hms.video.error.ErrorFactory.TracksErrors
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HmsCameraEnumerator
import live.hms.video.utils.SharedEglContext
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerationAndroid.CaptureFormat
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.Size
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

class HMSVideoCapturer (
    context: Context,
    var source: org.webrtc.VideoSource,
    private var settings: HMSVideoTrackSettings,
    private val analyticsEventsService: AnalyticsEventsService,
): HMSCapturer {

    companion object {
        const val TAG = "HMSVideoCapturer"

        private const val LOCAL_CAMERA_CAPTURER_THREAD = "local-camera-capturer-thread"
    }

    private val surTexture: SurfaceTextureHelper = SurfaceTextureHelper.create(
        LOCAL_CAMERA_CAPTURER_THREAD,
        SharedEglContext.context,
    )

    private val enumerator: CameraEnumerator =
        if (Camera2Enumerator.isSupported(context)) {
            HmsCameraEnumerator(context)
        } else {
            Camera1Enumerator(false)
        }

    /**
     * CameraEnumerator.deviceNames gives a static list
     * The actual deviceId used to
     * `createCapturer` can be changed with each call to `switchCamera`
     */
    private var currentCameraDeviceId: String = getDeviceId()
    /**
     * Initialised right after currentCameraDeviceId, because property initialisers run in
     * declaration order and this one reads that id.
     */
    private var currentCameraFace: HMSVideoTrackSettings.CameraFacing =
        if (enumerator.isFrontFacing(currentCameraDeviceId)) {
            HMSVideoTrackSettings.CameraFacing.FRONT
        } else {
            HMSVideoTrackSettings.CameraFacing.BACK
        }

    private val capturer: CameraVideoCapturer = enumerator.createCapturer(
        currentCameraDeviceId,
        object : CameraVideoCapturer.CameraEventsHandler {
            // Built once when the handler is created, so the device name in these log lines stays
            // the first device even after switchCamera changes it.
            val logPrefix = "DeviceName=${currentCameraDeviceId} CameraVideoCapturer.CameraEventsHandler."

            override fun onCameraError(errorDescription: String?) {
                HMSLogger.e(TAG, logPrefix + "onCameraError: ${errorDescription}")
            }

            override fun onCameraDisconnected() {
                HMSLogger.d(TAG, logPrefix + "onCameraDisconnected")
            }

            override fun onCameraFreezed(errorDescription: String?) {
                HMSLogger.d(TAG, logPrefix + "onCameraFreezed: ${errorDescription}")
            }

            override fun onCameraOpening(cameraName: String?) {
                HMSLogger.d(TAG, logPrefix + "onCameraOpening: ${cameraName}")
            }

            override fun onFirstFrameAvailable() {
                 HMSLogger.d(TAG, logPrefix + "onFirstFrameAvailable")
            }

            override fun onCameraClosed() {
                HMSLogger.d(TAG, logPrefix + "onCameraClosed")
            }
        }
    )


    /**
     * Runs after every property initialiser above, so the capturer and surface texture both exist
     * before they are wired to the source's observer.
     */
    init {
        capturer.initialize(
            surTexture,
            context,
            source.capturerObserver,
        )
    }


    internal suspend fun setSettings(newSettings: HMSVideoTrackSettings) {
        val prevSettings = this.settings
        // Assigned first because getClosestSizeAndFps and getDeviceId read settings rather than
        // taking parameters.
        this.settings = newSettings

        // Change the resolution namely width, height and fps
        if (
            newSettings.resolution != prevSettings.resolution ||
            newSettings.maxFrameRate != prevSettings.maxFrameRate
        ) {
            val (size, fpsRange) = getClosestSizeAndFps()

            capturer.changeCaptureFormat(
                size.width,
                size.height,
                fpsRange.max,
            )
        }

        // Resolution is applied before the camera is switched, so getClosestSizeAndFps still reads
        // the formats of the previous device.
        if (newSettings.cameraFacing != prevSettings.cameraFacing) {
            switchCamera(newSettings.cameraFacing, null)
        }
    }

    /**
     * `switchCamera` without any parameters, simply switches
     * between front and back cameras
     *
     * If the device has more than 2 cameras, then this method
     * will only switch between front and back cameras
     *
     * TODO: Add api to switch between multiple cameras
     */
    suspend fun switchCamera(onAction: HMSActionResultListener?) {
        // Toggles from the last facing recorded by this class, not from settings.cameraFacing, so
        // it stays correct after earlier switches.
        val newCameraFacing = when (currentCameraFace) {
            HMSVideoTrackSettings.CameraFacing.FRONT -> HMSVideoTrackSettings.CameraFacing.BACK
            HMSVideoTrackSettings.CameraFacing.BACK -> HMSVideoTrackSettings.CameraFacing.FRONT
        }
        switchCamera(newCameraFacing, onAction)
    }

    /**
     * `switchCamera` by cameraFacing
     */
    suspend fun switchCamera(
        face: HMSVideoTrackSettings.CameraFacing,
        onAction: HMSActionResultListener?,
    ) {
        val deviceId = getDeviceId(face)
        switchCamera(deviceId, onAction)
        // Updated even when the switch reported an error, because the inner switchCamera does not
        // throw; the stored facing then follows the request rather than the camera that actually
        // opened.
        currentCameraFace = face
        currentCameraDeviceId = deviceId
    }

    /**
     * `switchCamera` by deviceId
     */
    suspend fun switchCamera(deviceId: String, onAction: HMSActionResultListener?) {
        // A no-op request still returns without calling onAction, so a listener passed here gets
        // neither onSuccess nor onError.
        if (deviceId == currentCameraDeviceId) {
            HMSLogger.w(
                TAG,
                "switchCamera: Ignoring request to switch from ${currentCameraDeviceId} -> ${deviceId}",
            )
            return
        }

        val failure = CompletableDeferred<String?>()
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                onAction?.onSuccess()
                failure.complete(null)
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                onAction?.onError(
                    TracksErrors.CantAccessCaptureDevice(
                        action = Action.TRACK,
                        deviceName = "camera",
                        message = errorDescription.toString(),
                    )
                )
                failure.complete(errorDescription)
            }
        }, deviceId)
        // Suspends until the capturer reports success or error through the handler above, so the
        // facing and device id updates in the caller never run before the switch completes.
        val failReason = failure.await()

        // Also log the failure in case onAction is null
        if (failReason != null) {
            HMSLogger.e(TAG, "Implement onAction to be made aware of these. " + failReason)
        }
    }

    override fun start() {
        val (size, fpsRange) = getClosestSizeAndFps()
        capturer.startCapture(size.width, size.height, fpsRange.max)
    }

    override fun stop() {
        capturer.stopCapture()
    }

    /**
     * Get the device-id by specifying a camera-facing mode
     *
     * TODO: Maybe use getCameraFacing to cache facing modes
     *  so we don't have to call isFrontFacing etc everytime
     */
    fun getDeviceId(
        face: HMSVideoTrackSettings.CameraFacing = settings.cameraFacing,
    ): String {
        try {
            // Returns the first enumerated device that matches the facing; other cameras with the
            // same facing are never chosen.
            return enumerator.deviceNames.first {
                when (face) {
                    HMSVideoTrackSettings.CameraFacing.FRONT -> {
                        enumerator.isFrontFacing(it)
                    }
                    HMSVideoTrackSettings.CameraFacing.BACK -> {
                        enumerator.isBackFacing(it)
                    }
                }
            }
        } catch (e: NoSuchElementException) {
            // No matching camera device found
            val ex = TracksErrors.CantAccessCaptureDevice(
                action = Action.TRACK,
                deviceName = "camera",
                message =
                "No camera device found for ${face} among ${enumerator.deviceNames.contentToString()}",
            )
            // Flushed right away because the throw below can end the track setup before a later
            // flush would run.
            analyticsEventsService.queue(AnalyticsEventFactory.videoPublishFail(ex)).flush()
            throw ex
        } catch (e: AndroidException) {
            val exception =
                TracksErrors.CantAccessCaptureDevice(
                    action = Action.TRACK,
                    deviceName = "camera",
                    message = e.message.toString(),
                    causedByDeviceLock = false,
                )

            analyticsEventsService.queue(AnalyticsEventFactory.videoPublishFail(exception)).flush()

            throw exception
        }
    }

    /**
     * Builds parallel lists of sizes and frame-rate ranges from every supported format of the
     * current device and picks the closest match to settings for each one independently.
     */
    private fun getClosestSizeAndFps(): Pair<Size, CaptureFormat.FramerateRange> {
        val sizes = ArrayList<Size>()
        val fpsRanges = ArrayList<CaptureFormat.FramerateRange>()
        val supportedFormats = enumerator.getSupportedFormats(currentCameraDeviceId)
        for (captureFormat in supportedFormats) {
            sizes.add(Size(captureFormat.width, captureFormat.height))
            fpsRanges.add(
                CaptureFormat.FramerateRange(
                    captureFormat.framerate.min,
                    captureFormat.framerate.max,
                ),
            )
        }

        HMSLogger.d(TAG, "[Device=${currentCameraDeviceId}] Supported Sizes: ${sizes}")
        HMSLogger.d(TAG, "[Device=${currentCameraDeviceId}] Supported FrameRate Ranges: ${fpsRanges}")

        // The closest size may not match the requested width and height exactly; callers use the
        // returned size, not settings.resolution.
        val closestSize = CameraEnumerationAndroid.getClosestSupportedSize(sizes, settings.resolution.width, settings.resolution.height)
        // The requested maxFrameRate is passed unchanged, and startCapture and changeCaptureFormat
        // then use only the max of the chosen range.
        val closestFpsRange = CameraEnumerationAndroid.getClosestSupportedFramerateRange(fpsRanges, settings.maxFrameRate)

        HMSLogger.d(TAG, "[Device=${currentCameraDeviceId}] Using Size=$closestSize FrameRate Range=$closestFpsRange")

        return Pair(closestSize, closestFpsRange)
    }

    fun getSurfaceTexture(): SurfaceTextureHelper {
        return surTexture
    }

    /**
     * For the use-case of screen-capture, where the display params
     * such as resolution and fps are needed to configure the `encodingParameters`
     * of the video-track.
     *
     * This data is sourced from the `settings` obtained in the constructor
     */
    fun getInputResolution(): Pair<Size, Int> {
        // Reports the requested settings, not the size and fps picked by getClosestSizeAndFps.
        return Pair(
            Size(settings.resolution.width, settings.resolution.height),
            settings.maxFrameRate,
        )
    }

    fun changeInputFps(fps: Int) {
        // Passes the requested resolution directly, with no closest-size lookup, unlike start and
        // setSettings.
        capturer.changeCaptureFormat(settings.resolution.width, settings.resolution.height, fps)
    }
}
