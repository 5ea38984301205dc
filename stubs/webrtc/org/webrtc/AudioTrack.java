// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** An audio track; the stand-in plays no audio, so its playout volume is not kept. */
public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
  public void setVolume(double volume) {}
}
