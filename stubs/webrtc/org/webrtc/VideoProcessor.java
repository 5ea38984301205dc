// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/**
 * Sits between a capturer and its video source: it gets the captured frames and hands the frames
 * to send to its sink.
 */
public interface VideoProcessor extends CapturerObserver {
  void setSink(VideoSink sink);
}
