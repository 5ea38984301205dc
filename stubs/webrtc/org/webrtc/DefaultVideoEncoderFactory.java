// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** Hardware encoders first, with the software encoder as fallback. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  private final VideoEncoderFactory hardware;
  private final VideoEncoderFactory software = new SoftwareVideoEncoderFactory();

  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    hardware = new HardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
  }

  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    VideoEncoder softwareEncoder = software.createEncoder(info);
    VideoEncoder hardwareEncoder = hardware.createEncoder(info);
    if (hardwareEncoder != null && softwareEncoder != null) return new VideoEncoderFallback(softwareEncoder, hardwareEncoder);
    return hardwareEncoder != null ? hardwareEncoder : softwareEncoder;
  }
}
