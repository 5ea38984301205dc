// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A stream id with the audio and video tracks grouped under it. */
public class MediaStream {
  final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
  final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
  private final String id;

  MediaStream(String id) { this.id = id; }
  public String getId() { return id; }
  public boolean addTrack(AudioTrack track) { return audioTracks.add(track); }
  public boolean addTrack(VideoTrack track) { return videoTracks.add(track); }
  /**
   * Package-private here; WebRTC's removeTrack is public.
   */
  boolean removeTrack(AudioTrack track) { return audioTracks.remove(track); }
  boolean removeTrack(VideoTrack track) { return videoTracks.remove(track); }
}
