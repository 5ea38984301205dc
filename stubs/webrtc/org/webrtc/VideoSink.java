// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** Receives the frames of a video track. */
public interface VideoSink {
  void onFrame(VideoFrame frame);
}
