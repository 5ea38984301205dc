// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/**
 * The device's hardware MediaCodec decoders; null for a codec the device has none for. The EGL context
 * (and flags) would only matter to a real encoding or decoding session.
 */
public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
  public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {}

  @Override
  public VideoDecoder createDecoder(VideoCodecInfo info) { return Codecs.mediaCodec(info, false, true); }
}
