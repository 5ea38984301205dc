// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/**
 * Decodes with the primary decoder, falling back to the other when the primary fails (the
 * stand-in decodes nothing, so it keeps neither).
 */
public class VideoDecoderFallback implements VideoDecoder {
  public VideoDecoderFallback(VideoDecoder fallback, VideoDecoder primary) {}
}
