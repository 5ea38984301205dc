// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Camera formats, and the choice of the supported size and frame-rate range closest to a request. */
public class CameraEnumerationAndroid {
  /** A size a camera captures at, with its frame-rate range (in frames per second). */
  public static class CaptureFormat {
    /** A frame-rate range in frames per second. */
    public static class FramerateRange {
      public int min;
      public int max;

      /**
       * Plain fps here; WebRTC's range holds fps times 1000.
       */
      public FramerateRange(int min, int max) { this.min = min; this.max = max; }

      @Override public String toString() { return "[" + min + ":" + max + "]"; }
    }

    public final int width;
    public final int height;
    public final FramerateRange framerate;

    public CaptureFormat(int width, int height, FramerateRange framerate) {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
    }
  }

  /** The size with the least sum of width and height differences from the request. */
  public static Size getClosestSupportedSize(List<Size> supportedSizes, int requestedWidth, int requestedHeight) {
    return Collections.min(supportedSizes, Comparator.comparingInt(
        size -> Math.abs(requestedWidth - size.width) + Math.abs(requestedHeight - size.height)));
  }

  /**
   * The range whose maximum is closest to the requested rate, preferring a low minimum: as in
   * WebRTC, errors beyond a threshold weigh more (maximum off by more than 5 fps, minimum above 8).
   */
  public static CaptureFormat.FramerateRange getClosestSupportedFramerateRange(
      List<CaptureFormat.FramerateRange> supportedFramerates, int requestedFps) {
    // Thresholds 8 and 5 are WebRTC's 8000 and 5000 in plain fps.
    return Collections.min(supportedFramerates, Comparator.comparingInt(
        range -> progressivePenalty(range.min, 8, 1, 4)
            + progressivePenalty(Math.abs(requestedFps - range.max), 5, 1, 3)));
  }

  private static int progressivePenalty(int value, int threshold, int lowWeight, int highWeight) {
    return value < threshold
        ? value * lowWeight
        : threshold * lowWeight + (value - threshold) * highWeight;
  }
}
