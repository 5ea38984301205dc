// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/**
 * Encodes with the primary encoder, falling back to the other when the primary fails (the
 * stand-in encodes nothing, so it keeps neither).
 */
public class VideoEncoderFallback implements VideoEncoder {
  public VideoEncoderFallback(VideoEncoder fallback, VideoEncoder primary) {}
}
