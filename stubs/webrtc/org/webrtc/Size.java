// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** A width and height in pixels. */
public class Size {
  public int width;
  public int height;

  public Size(int width, int height) { this.width = width; this.height = height; }

  /**
   * No equals or hashCode here, unlike WebRTC's Size.
   */
  @Override public String toString() { return width + "x" + height; }
}
