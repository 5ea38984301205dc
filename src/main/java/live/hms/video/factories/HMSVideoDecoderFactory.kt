/*
 * Builds video decoders that prefer hardware decoding and keep software decoding in reserve. Each
 * createDecoder call asks both the software and hardware factories. If the plain software factory
 * has nothing, the platform software factory is tried. The result is then the software decoder
 * alone when forced, both wrapped in a fallback decoder, or whichever one exists. The three
 * factories are created lazily on first use and then reused.
 */
package live.hms.video.factories

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoDecoderFactory
import org.webrtc.PlatformSoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFallback

class HMSVideoDecoderFactory(
        eglContext: EglBase.Context,
        val forceSoftwareDecoder: Boolean = false
) : DefaultVideoDecoderFactory(eglContext) {

    private val hardwareVideoDecoderFactory by lazy { HardwareVideoDecoderFactory(eglContext) }
    private val softwareVideoDecoderFactory by lazy { SoftwareVideoDecoderFactory() }
    private val platformSoftwareVideoDecoderFactory by lazy {
        PlatformSoftwareVideoDecoderFactory(
            eglContext)
    }

    override fun createDecoder(codecType: VideoCodecInfo?): VideoDecoder {

        var softwareDecoder: VideoDecoder? = softwareVideoDecoderFactory.createDecoder(codecType)
        val hardwareDecoder: VideoDecoder? = hardwareVideoDecoderFactory.createDecoder(codecType)

        // The platform factory is only asked when the plain software factory has no decoder for
        // the codec.
        if (softwareDecoder == null) {
            softwareDecoder = platformSoftwareVideoDecoderFactory.createDecoder(codecType)
        }

        if (forceSoftwareDecoder && softwareDecoder != null) return softwareDecoder

        // VideoDecoderFallback takes the fallback first and the primary second, so hardware
        // decodes and software takes over if it fails.
        return if (hardwareDecoder != null && softwareDecoder != null) {
            VideoDecoderFallback(softwareDecoder, hardwareDecoder)
        } else hardwareDecoder ?: softwareDecoder!!
    }

}
