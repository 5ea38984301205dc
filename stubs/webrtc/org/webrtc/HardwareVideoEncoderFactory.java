// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/**
 * The device's hardware MediaCodec encoders; null for a codec the device has none for. The EGL context
 * (and flags) would only matter to a real encoding or decoding session.
 */
public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
  public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}

  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) { return Codecs.mediaCodec(info, true, true); }
}
