// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local video source. Capturers hand it frames through {@link #getCapturerObserver()}; they go
 * through its video processor, if one is set, to its tracks. It counts the frames its tracks get
 * for the stats (size of the last frame, frames in the last second).
 */
public class VideoSource {
  private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private final ArrayDeque<Long> recentFrameTimesNs = new ArrayDeque<>();
  private int lastWidth;
  private int lastHeight;
  private long framesDelivered;
  private boolean capturing;
  private volatile VideoProcessor videoProcessor;

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      synchronized (VideoSource.this) { capturing = success; }
      VideoProcessor processor = videoProcessor;
      if (processor != null) processor.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
      synchronized (VideoSource.this) { capturing = false; }
      VideoProcessor processor = videoProcessor;
      if (processor != null) processor.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      VideoProcessor processor = videoProcessor;
      if (processor != null) processor.onFrameCaptured(frame);
      else deliver(frame);
    }
  };

  VideoSource() {}
  public CapturerObserver getCapturerObserver() { return capturerObserver; }
  void addTrack(VideoTrack track) { tracks.add(track); }

  /** Routes the captured frames through the processor (null: straight to the tracks). */
  public void setVideoProcessor(VideoProcessor processor) {
    VideoProcessor previous = videoProcessor;
    // Unlike WebRTC, this stub does not call onCapturerStopped on the replaced processor while
    // capturing.
    if (previous != null) previous.setSink(null);
    videoProcessor = processor;
    if (processor == null) return;
    processor.setSink(this::deliver);
    synchronized (this) {
      if (!capturing) return;
    }
    processor.onCapturerStarted(true);
  }

  private void deliver(VideoFrame frame) {
    synchronized (this) {
      framesDelivered++;
      lastWidth = frame.getBuffer().getWidth();
      lastHeight = frame.getBuffer().getHeight();
      recentFrameTimesNs.addLast(System.nanoTime());
      dropOlderThanOneSecond(System.nanoTime());
    }
    for (VideoTrack track : tracks) track.deliver(frame);
  }

  private void dropOlderThanOneSecond(long nowNs) {
    while (!recentFrameTimesNs.isEmpty() && nowNs - recentFrameTimesNs.peekFirst() >= 1_000_000_000L) {
      recentFrameTimesNs.removeFirst();
    }
  }

  synchronized long framesDelivered() { return framesDelivered; }
  synchronized int lastWidth() { return lastWidth; }
  synchronized int lastHeight() { return lastHeight; }

  /** Frames captured during the last second; none once the capturer stopped. */
  synchronized int framesPerSecond() {
    dropOlderThanOneSecond(System.nanoTime());
    return capturing ? recentFrameTimesNs.size() : 0;
  }
}
