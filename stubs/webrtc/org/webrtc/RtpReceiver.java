// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** Receives one remote track. */
public class RtpReceiver {
  private final MediaStreamTrack track;
  /** The remote stream the track belongs to. */
  final MediaStream stream;

  RtpReceiver(MediaStreamTrack track, MediaStream stream) { this.track = track; this.stream = stream; }
  public MediaStreamTrack track() { return track; }
}
