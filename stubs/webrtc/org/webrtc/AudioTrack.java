// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** An audio track; its playout volume (0 mutes it) is kept on the track. */
public class AudioTrack extends MediaStreamTrack {
  private volatile double volume = 1.0;

  AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
  public void setVolume(double volume) { this.volume = volume; }
}
