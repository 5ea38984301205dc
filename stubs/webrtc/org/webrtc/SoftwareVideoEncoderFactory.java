// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** WebRTC's built-in software encoders (VP8, VP9, AV1). */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
  @Override public VideoEncoder createEncoder(VideoCodecInfo info) { return Codecs.software(info); }
}
