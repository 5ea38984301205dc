/*
 * Builds video encoders that pair a hardware encoder with a software fallback, using the same EGL
 * context and profile flags as the parent factory. Both factories are asked on every call. Devices
 * whose model string matches the check get the software encoder even when it is null.
 */
package live.hms.video.factories

import android.os.Build
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoEncoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoEncoderFallback

class HMSVideoEncoderFactory(
        eglContext: EglBase.Context?,
        enableIntelVp8Encoder: Boolean,
        enableH264HighProfile: Boolean
) : DefaultVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile) {

    private val hardwareVideoEncoderFactory: VideoEncoderFactory
    private val softwareVideoEncoderFactory: VideoEncoderFactory = SoftwareVideoEncoderFactory()

    init {
        hardwareVideoEncoderFactory =
                HardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile)
    }

    override fun createEncoder(info: VideoCodecInfo?): VideoEncoder? {
        val softwareEncoder = softwareVideoEncoderFactory.createEncoder(info)
        val hardwareEncoder = hardwareVideoEncoderFactory.createEncoder(info)

        // Pixel 3 models always get the software encoder
        if (Build.MODEL.contains("Pixel 3")) {
            return softwareEncoder
        }
        // Hardware is the primary encoder and software the fallback; when one is missing the other
        // is returned, or null if neither exists.
        return if (hardwareEncoder != null && softwareEncoder != null) {
            VideoEncoderFallback(softwareEncoder, hardwareEncoder)
        } else {
            hardwareEncoder ?: softwareEncoder
        }
    }
}
