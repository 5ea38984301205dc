// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** WebRTC's built-in software decoders (VP8, VP9, AV1). */
public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
  @Override public VideoDecoder createDecoder(VideoCodecInfo info) { return Codecs.software(info); }
}
