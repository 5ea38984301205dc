package live.hms.video.media.settings

import androidx.annotation.IntRange

import live.hms.video.events.IAnalyticsPropertiesProvider
import live.hms.video.media.codec.HMSVideoCodec
import live.hms.video.sdk.models.role.VideoSimulcastLayersParams

/**
 * Using this instance, you can specify the intended video-feed properties while building the video
 * track.
 */
class HMSVideoTrackSettings private constructor(
    /**
     * The resolution of video feed you want the track to capture
     */
    val resolution: HMSVideoResolution,

    /**
     * The codec to be used to encode video feed
     */
    val codec: HMSVideoCodec,

    val maxFrameRate: Int,

    val maxBitRate: Int,

    var cameraFacing: CameraFacing,

    val disableAutoResize: Boolean,

    val initialState: HMSTrackSettings.InitState = HMSTrackSettings.InitState.UNMUTED,

    val forceSoftwareDecoder: Boolean,

    val isSimulcastFeatureFlagEnabled: Boolean,

    val videoSimulcastLayersParams: VideoSimulcastLayersParams?,

    val screenShareSimulcastLayersParams: VideoSimulcastLayersParams?
) : IAnalyticsPropertiesProvider {

    /**
     * Camera facing enum
     */
    enum class CameraFacing {
        /** Start with Front camera */
        FRONT,

        /** Start with back camera */
        BACK
    }

    /**
     * Exposes resolution, bitrate, frame rate, codec and the two flags. Camera facing, initial
     * state and simulcast parameters are not reported.
     */
    override fun toAnalyticsProperties(): HashMap<String, Any> {
        return hashMapOf("width" to resolution.width,
            "height" to resolution.height,
            "video_bitrate" to maxBitRate,
            "framerate" to maxFrameRate,
            "video_codec" to codec,
            "disable_auto_resize" to disableAutoResize,
            "force_software_decoder" to forceSoftwareDecoder
        )
    }

    /**
     * Returns a Builder seeded with resolution, codec, frame rate, bitrate, camera facing, the
     * auto-resize flag, the software-decoder flag and the initial state.
     */
    fun builder(): Builder {
        return Builder()
            .resolution(resolution)
            .codec(codec)
            .maxFrameRate(maxFrameRate)
            .maxBitrate(maxBitRate)
            .cameraFacing(cameraFacing)
            .disableAutoResize(disableAutoResize)
            .forceSoftwareDecoder(forceSoftwareDecoder)
            .initialState(initialState)
    }

    /**
     * This can be used to build a [HMSVideoTrackSettings] for the track preview
     */
    class Builder {
        /**
         * The default is 320x180 at 24 fps and 150000 bps with VP8 on the front camera.
         */
        private var resolution: HMSVideoResolution = HMSVideoResolution(320, 180)
        private var codec: HMSVideoCodec = HMSVideoCodec.VP8
        private var initialState: HMSTrackSettings.InitState =
            HMSTrackSettings.InitState.UNMUTED
        /**
         * This is a frame-rate ceiling and must be at least 1, per the annotation.
         */
        private var maxFrameRate: Int = 24
        /**
         * This is a bitrate ceiling in bits per second. For example, 150000 is 150 kbps.
         */
        private var maxBitRate: Int = 150000
        private var disableAutoResize: Boolean = false
        private var forceSoftwareDecoder: Boolean = false
        private var cameraFacing: CameraFacing = CameraFacing.FRONT
        /**
         * Simulcast stays off with null layer params unless the internal simulcast() setter is
         * used.
         */
        private var isSimulcastFeatureFlagEnabled: Boolean = false
        /**
         * A null value means no layer parameters are set for camera video.
         */
        private var videoSimulcastLayersParams: VideoSimulcastLayersParams? = null
        /**
         * A null value means no layer parameters are set for screen share.
         */
        private var screenShareSimulcastLayersParams: VideoSimulcastLayersParams? = null
        /**
         * @resolution Desired [HMSVideoResolution].
         */
        fun resolution(resolution: HMSVideoResolution) = apply { this.resolution = resolution }

        /**
         * @codec Desired [HMSVideoCodec]
         */
        fun codec(codec: HMSVideoCodec) = apply { this.codec = codec }

        /**
         * @initialState [InitState] of the track while creating it
         */
        fun initialState(initialState: HMSTrackSettings.InitState) =
            apply { this.initialState = initialState }

        /**
         * @maxFrameRate max frame-rate
         */
        fun maxFrameRate(@IntRange(from = 1) maxFrameRate: Int) =
            apply { this.maxFrameRate = maxFrameRate }

        /**
         * @maxBitRate in bits per second.
         */
        fun maxBitrate(@IntRange(from = 1) maxBitRate: Int) =
            apply { this.maxBitRate = maxBitRate }

        /**
         * @cameraFacing set the camera facing.
         */
        fun cameraFacing(facing: CameraFacing) = apply { this.cameraFacing = facing }

        /**
         * Sets whether auto-resize of the video track is disabled
         */
        fun disableAutoResize(disableAutoResize: Boolean) =
            apply { this.disableAutoResize = disableAutoResize }

        /**
         * @internal
         */
        internal fun simulcast(isSimulcastFeatureFlagEnabled: Boolean, videoSimulcastLayersParams: VideoSimulcastLayersParams?, screenShareSimulcastLayersParams: VideoSimulcastLayersParams?) = apply {
            // All three simulcast values are set together, so a call always replaces any earlier
            // layer params, including with null.
            this.isSimulcastFeatureFlagEnabled = isSimulcastFeatureFlagEnabled
            this.videoSimulcastLayersParams = videoSimulcastLayersParams
            this.screenShareSimulcastLayersParams = screenShareSimulcastLayersParams
        }

        /**
         * Sets forceSoftwareDecoder to the given [forceSoftwareDecoder] value.
         */
        fun forceSoftwareDecoder(forceSoftwareDecoder: Boolean) = apply { this.forceSoftwareDecoder = forceSoftwareDecoder }

        /**
         * Does no validation. The ranges on frame rate and bitrate are annotations only, and
         * simulcast params may stay null even when the flag is true.
         */
        fun build(): HMSVideoTrackSettings {
            return HMSVideoTrackSettings(
                resolution = resolution,
                codec = codec,
                maxFrameRate = maxFrameRate,
                maxBitRate = maxBitRate,
                cameraFacing = cameraFacing,
                disableAutoResize = disableAutoResize,
                initialState = initialState,
                forceSoftwareDecoder = forceSoftwareDecoder,
                isSimulcastFeatureFlagEnabled = this.isSimulcastFeatureFlagEnabled,
                videoSimulcastLayersParams = this.videoSimulcastLayersParams,
                screenShareSimulcastLayersParams = this.screenShareSimulcastLayersParams
            )
        }
    }
}
