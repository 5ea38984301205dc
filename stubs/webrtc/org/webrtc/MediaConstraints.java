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
    public String getKey() { return key; }
    public String getValue() { return value; }
    @Override public String toString() { return key + ": " + value; }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /** Whether a mandatory or optional constraint sets the key to "true". */
  boolean isTrue(String key) {
    for (List<KeyValuePair> pairs : List.of(mandatory, optional)) {
      for (KeyValuePair pair : pairs) { if (pair.key.equals(key)) return Boolean.parseBoolean(pair.value); }
    }
    return false;
  }
}
