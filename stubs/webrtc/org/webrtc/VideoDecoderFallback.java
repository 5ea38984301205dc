// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** Decodes with the primary decoder, falling back to the other when the primary fails. */
public class VideoDecoderFallback implements VideoDecoder {
  final VideoDecoder fallback;
  final VideoDecoder primary;

  public VideoDecoderFallback(VideoDecoder fallback, VideoDecoder primary) {
    this.fallback = fallback;
    this.primary = primary;
  }

  @Override
  public String getImplementationName() {
    return primary.getImplementationName() + " (fallback: " + fallback.getImplementationName() + ")";
  }
}
