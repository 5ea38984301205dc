// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** Encodes with the primary encoder, falling back to the other when the primary fails. */
public class VideoEncoderFallback implements VideoEncoder {
  final VideoEncoder fallback;
  final VideoEncoder primary;

  public VideoEncoderFallback(VideoEncoder fallback, VideoEncoder primary) {
    this.fallback = fallback;
    this.primary = primary;
  }

  @Override
  public String getImplementationName() {
    return primary.getImplementationName() + " (fallback: " + fallback.getImplementationName() + ")";
  }
}
