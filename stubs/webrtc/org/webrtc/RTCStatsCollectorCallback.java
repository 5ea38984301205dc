// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** Receives a connection's stats report. */
public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
