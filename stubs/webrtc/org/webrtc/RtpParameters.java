// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.List;

/** A sender's parameters: its encodings (one per simulcast layer). */
public class RtpParameters {
  /** One encoding of a sender: its rid, whether it is sent, and its limits. */
  public static class Encoding {
    public String rid;
    public boolean active = true;
    public double bitratePriority = 1.0;
    public Integer maxBitrateBps;
    public Double scaleResolutionDownBy;

    public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
      this.rid = rid;
      this.active = active;
      this.scaleResolutionDownBy = scaleResolutionDownBy;
    }

    @Override
    public String toString() {
      return "Encoding{rid=" + rid + ", active=" + active + ", bitratePriority=" + bitratePriority + ", maxBitrateBps="
          + maxBitrateBps + ", scaleResolutionDownBy=" + scaleResolutionDownBy + "}";
    }
  }

  /**
   * WebRTC's RtpParameters also holds codecs, header extensions and a transaction id.
   */
  public final List<Encoding> encodings;

  RtpParameters(List<Encoding> encodings) { this.encodings = encodings; }
}
