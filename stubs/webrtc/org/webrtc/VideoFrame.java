// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

/** A captured frame: its buffer and capture time (a rotation is taken but the
 * stand-in captures upright). */
public class VideoFrame {
  /** The frame's pixel buffer; the stand-in's buffers carry only their size (no camera pixels). */
  public interface Buffer {
    int getWidth();

    int getHeight();
  }

  /** The buffer of a stand-in capturer's frame: the size it was captured at. */
  static final class SizedBuffer implements Buffer {
    private final int width;
    private final int height;

    SizedBuffer(int width, int height) { this.width = width; this.height = height; }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
  }

  private final Buffer buffer;
  private final long timestampNs;
  private final AtomicInteger references = new AtomicInteger(1);

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    this.buffer = buffer;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() { return buffer; }
  public long getTimestampNs() { return timestampNs; }

  /** Drops a reference to the frame; releasing a frame more often than it was held is an error. */
  public void release() {
    // With no retain() here, a second release always throws; WebRTC frames can be retained first.
    if (references.decrementAndGet() < 0) throw new IllegalStateException("release() called on a released VideoFrame");
  }
}
