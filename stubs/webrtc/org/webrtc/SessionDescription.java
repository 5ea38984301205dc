// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.Locale;

/** An SDP offer or answer. */
public class SessionDescription {
  public enum Type {
    /**
     * WebRTC also has PRANSWER and ROLLBACK.
     */
    OFFER, ANSWER;

    /** The lower-case name SDP signalling uses ("offer", "answer", ...). */
    public String canonicalForm() { return name().toLowerCase(Locale.US); }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
