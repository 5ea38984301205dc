package live.hms.video.utils

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.models.role.HMSRole
import org.webrtc.RtpParameters
import kotlin.math.max
import kotlin.math.min

/**
 * Helpers for send encodings, capture size, display rotation and role comparisons; stateless, so
 * any thread may call them.
 */
internal object HMSUtils {

    // The longer and the shorter side a screen capture is kept within.
    private const val MAX_CAPTURE_LONG_SIDE = 1920
    /**
     * Both bounds hold whatever the orientation: the long side against 1920, the short side
     * against 1080.
     */
    private const val MAX_CAPTURE_SHORT_SIDE = 1080

    /**
     * The send encodings of a video track: one per simulcast layer of its kind (camera or screen)
     * when simulcast is on and the role gives layers, else a single one limited to the settings'
     * bit rate (bps).
     */
    fun getVideoEncodingParameter(
        settings: HMSVideoTrackSettings,
        isScreenShare: Boolean = false
    ): List<RtpParameters.Encoding> {
        val layersParams =
            if (isScreenShare) settings.screenShareSimulcastLayersParams else settings.videoSimulcastLayersParams
        // A missing params object and a missing layer list both lead to the single encoding below.
        val layers = layersParams?.layers
        // With the flag off, the role's layers are ignored even when present.
        if (!settings.isSimulcastFeatureFlagEnabled || layers.isNullOrEmpty()) {
            // A null rid and a null scale: one unnamed layer sent at the capture's own size.
            return listOf(RtpParameters.Encoding(null, true, null).apply {
                maxBitrateBps = settings.maxBitRate
            })
        }
        // One encoding per layer, in the role's order; the rid is what tells the layers apart.
        return layers.map { layer ->
            RtpParameters.Encoding(layer.rid, true, layer.scaleResolutionDownBy).apply {
                maxBitrateBps = layer.maxBitrate
            }
        }
    }

    /**
     * Whether the camera's simulcast layers differ between the roles; the encodings of a
     * published track cannot change their number, so the track must be published again.
     */
    fun didSimulcastLayerChangeHappen(previousRole: HMSRole?, newRole: HMSRole?): Boolean =
        previousRole?.publishParams?.simulcast?.video != newRole?.publishParams?.simulcast?.video

    /**
     * Whether a failed signal request is worth repeating: the server or the connection failed
     * (codes 1003, 2003, 5xxx, 429x), not the request.
     */
    fun shouldRetry(ex: Exception): Boolean =
        ex is HMSException && (ex.code in arrayOf(2003, 1003) ||
            ex.code.toString().startsWith("5") ||
            ex.code.toString().startsWith("429"))

    /**
     * The screen's size in pixels, x the width and y the height.
     */
    fun getDeviceWidthAndHeight(context: Context): Point {
        // The metrics follow the current orientation, so width and height swap when the screen
        // turns.
        val metrics = context.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * [size] scaled down, keeping its aspect, so that its sides fit 1920x1080 in either
     * orientation; both sides even, as the encoders need.
     */
    fun applySizeConstraint(size: Point): Point {
        val longSide = max(size.x, size.y)
        val shortSide = min(size.x, size.y)
        // The smallest factor wins and never exceeds 1, so small sizes are never enlarged;
        // 2560x1440 gives 0.75 and 1920x1080, and 3000x1000 gives min(1, 0.64, 1.08) = 0.64 and
        // 1920x640. A zero side divides to infinity and drops out of the minimum.
        val scale = minOf(1.0, MAX_CAPTURE_LONG_SIDE.toDouble() / longSide, MAX_CAPTURE_SHORT_SIDE.toDouble() / shortSide)
        // toInt truncates, then clearing the lowest bit rounds down to even: 641.6 becomes 641 and
        // then 640.
        return Point((size.x * scale).toInt() and 1.inv(), (size.y * scale).toInt() and 1.inv())
    }

    /**
     * The rotation of the default display: a Surface.ROTATION_* value (0 to 3).
     */
    fun getOrientation(context: Context): Int {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY).rotation
    }

    /**
     * Whether the screen turned between portrait and landscape, so that width and height swap;
     * turning by 180 degrees does not count.
     */
    fun hasOrientationChange(newOrientation: Int, oldOrientation: Int): Boolean =
        newOrientation % 2 != oldOrientation % 2
}
