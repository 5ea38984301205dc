// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.Map;

/** A connection's stats objects by id, taken at one time. */
public class RTCStatsReport {
  private final double timestampUs;
  private final Map<String, RTCStats> stats;

  RTCStatsReport(double timestampUs, Map<String, RTCStats> stats) {
    this.timestampUs = timestampUs;
    this.stats = stats;
  }

  public double getTimestampUs() { return timestampUs; }
  public Map<String, RTCStats> getStatsMap() { return stats; }

  @Override
  public String toString() {
    return "{ timestampUs: " + timestampUs + ", stats: " + stats.values() + " }";
  }
}
