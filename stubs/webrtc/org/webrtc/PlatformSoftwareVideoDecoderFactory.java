// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** The platform's software-only MediaCodec decoders; null for a codec it has none for. The EGL context
 * (and flags) would only matter to a real encoding or decoding session.
 */
public class PlatformSoftwareVideoDecoderFactory implements VideoDecoderFactory {
  public PlatformSoftwareVideoDecoderFactory(EglBase.Context sharedContext) {}

  @Override
  public VideoDecoder createDecoder(VideoCodecInfo info) { return Codecs.mediaCodec(info, false, false); }
}
