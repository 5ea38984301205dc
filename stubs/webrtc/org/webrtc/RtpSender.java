// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Sends one local track with its encodings. */
public class RtpSender {
  private volatile MediaStreamTrack track;
  final List<String> streamIds;
  private List<RtpParameters.Encoding> encodings;
  /** When the sender was made, in System.nanoTime(). */
  final long createdNs = System.nanoTime();

  RtpSender(MediaStreamTrack track, List<String> streamIds, List<RtpParameters.Encoding> encodings) {
    this.track = track;
    this.streamIds = streamIds;
    this.encodings = new ArrayList<>(encodings);
  }

  /** The track being sent; null once removed from the connection. */
  public MediaStreamTrack track() { return track; }
  void removeTrack() { track = null; }

  /** A copy of the current parameters; change it and pass it to setParameters to apply it. */
  public synchronized RtpParameters getParameters() { return new RtpParameters(new ArrayList<>(encodings)); }

  /**
   * Void here; WebRTC's returns false when it rejects the parameters.
   */
  public synchronized void setParameters(RtpParameters parameters) {
    encodings = new ArrayList<>(parameters.encodings);
  }

  synchronized List<RtpParameters.Encoding> encodings() { return new ArrayList<>(encodings); }
}
