// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** A video track; the frames of its source go to its sinks while it is enabled. */
public class VideoTrack extends MediaStreamTrack {
  private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();
  /** The local source feeding this track; null for a remote track. */
  final VideoSource source;

  VideoTrack(String id, VideoSource source) { super(id, VIDEO_TRACK_KIND); this.source = source; }
  /**
   * This stub accepts a null sink, unlike WebRTC, which throws IllegalArgumentException.
   */
  public void addSink(VideoSink sink) { sinks.add(sink); }
  public void removeSink(VideoSink sink) { sinks.remove(sink); }

  void deliver(VideoFrame frame) {
    if (!enabled() || isEnded()) return;
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }

  @Override
  void dispose() { super.dispose(); sinks.clear(); }
}
