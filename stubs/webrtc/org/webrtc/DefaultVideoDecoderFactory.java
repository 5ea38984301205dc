// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** Hardware decoders first, with the software (or platform software) decoder as fallback. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  private final VideoDecoderFactory hardware;
  private final VideoDecoderFactory software = new SoftwareVideoDecoderFactory();
  private final VideoDecoderFactory platformSoftware;

  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    hardware = new HardwareVideoDecoderFactory(eglContext);
    platformSoftware = new PlatformSoftwareVideoDecoderFactory(eglContext);
  }

  @Override
  public VideoDecoder createDecoder(VideoCodecInfo info) {
    VideoDecoder softwareDecoder = software.createDecoder(info);
    VideoDecoder hardwareDecoder = hardware.createDecoder(info);
    if (softwareDecoder == null) softwareDecoder = platformSoftware.createDecoder(info);
    if (hardwareDecoder != null && softwareDecoder != null) return new VideoDecoderFallback(softwareDecoder, hardwareDecoder);
    return hardwareDecoder != null ? hardwareDecoder : softwareDecoder;
  }
}
