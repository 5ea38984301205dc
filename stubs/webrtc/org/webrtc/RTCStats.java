// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.Map;

/** One stats object: its id, type ("outbound-rtp", "candidate-pair", ...), time and members. */
public class RTCStats {
  private final double timestampUs;
  private final String type;
  private final String id;
  private final Map<String, Object> members;

  RTCStats(double timestampUs, String type, String id, Map<String, Object> members) {
    this.timestampUs = timestampUs;
    this.type = type;
    this.id = id;
    this.members = members;
  }

  public double getTimestampUs() { return timestampUs; }
  public String getType() { return type; }
  /**
   * No getId() here, unlike WebRTC's RTCStats.
   */
  public Map<String, Object> getMembers() { return members; }

  @Override
  public String toString() {
    return "{ timestampUs: " + timestampUs + ", type: " + type + ", id: " + id + ", " + members + " }";
  }
}
