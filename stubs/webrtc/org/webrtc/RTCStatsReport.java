// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.Map;

/** A connection's stats objects by id, taken at one time. */
public class RTCStatsReport {
  private final Map<String, RTCStats> stats;

  RTCStatsReport(Map<String, RTCStats> stats) {
    this.stats = stats;
  }

  /**
   * No getTimestampUs() here, unlike WebRTC's RTCStatsReport.
   */
  public Map<String, RTCStats> getStatsMap() { return stats; }
}
