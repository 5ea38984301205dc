// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** Makes a decoder for a codec, or null when it has none for it. */
public interface VideoDecoderFactory {
  VideoDecoder createDecoder(VideoCodecInfo info);
}
