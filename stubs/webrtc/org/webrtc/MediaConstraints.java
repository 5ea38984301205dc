// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Key-value constraints for offers and sources (for example "IceRestart" = "true"). */
public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
  }

  /**
   * No optional list, unlike WebRTC's.
   */
  public final List<KeyValuePair> mandatory = new ArrayList<>();

  /** Whether a mandatory constraint sets the key to "true". */
  boolean isTrue(String key) {
    for (KeyValuePair pair : mandatory) { if (pair.key.equals(key)) return Boolean.parseBoolean(pair.value); }
    return false;
  }
}
