// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** A media track: an id, a kind and an enabled flag. */
public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;
  private volatile boolean ended;

  MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }
  public String id() { return id; }
  public String kind() { return kind; }
  public boolean enabled() { return enabled; }

  /** Returns true, as the native call does once the track took the value. */
  public boolean setEnabled(boolean enable) { enabled = enable; return true; }

  /** Ends the track; a disposed track delivers nothing more. */
  void dispose() { ended = true; enabled = false; }
  boolean isEnded() { return ended; }
}
