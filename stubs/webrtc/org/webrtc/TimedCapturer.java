// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * What the stand-in's camera and screen capturers share: once started, they deliver frames of the
 * requested size at the requested rate on the capture thread of their SurfaceTextureHelper, and
 * report start and stop to their observer. All state changes run on that thread, in call order.
 */
abstract class TimedCapturer implements VideoCapturer {
  SurfaceTextureHelper helper;
  Context context;
  CapturerObserver observer;
  int width;
  int height;
  int framerate;
  /** Told when the first frame after a start arrives; null when nobody listens. */
  Runnable firstFrameListener;
  private ScheduledFuture<?> frames;
  private boolean firstFrameDelivered;

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    this.helper = surfaceTextureHelper;
    this.context = context;
    this.observer = capturerObserver;
  }

  @Override
  public void startCapture(int width, int height, int framerate) {
    helper.thread.execute(() -> {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
      String error = open();
      if (error != null) { observer.onCapturerStarted(false); return; }
      observer.onCapturerStarted(true);
      scheduleFrames();
    });
  }

  @Override
  public void stopCapture() {
    helper.thread.execute(() -> {
      if (frames == null) return;
      frames.cancel(false);
      frames = null;
      observer.onCapturerStopped();
      closed();
    });
  }

  @Override
  public void changeCaptureFormat(int width, int height, int framerate) {
    helper.thread.execute(() -> {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
      if (frames != null) { frames.cancel(false); scheduleFrames(); }
    });
  }

  /**
   * Restarts the frames while capturing, as when another camera is opened; returns the open error,
   * after which capture has stopped.
   */
  String reopen() {
    if (frames == null) return null;
    frames.cancel(false);
    String error = open();
    if (error != null) { frames = null; observer.onCapturerStopped(); return error; }
    scheduleFrames();
    return null;
  }

  private void scheduleFrames() {
    firstFrameDelivered = false;
    frames = helper.thread.scheduleAtFixedRate(this::deliverFrame, 0, 1_000_000L / framerate, TimeUnit.MICROSECONDS);
  }

  private void deliverFrame() {
    VideoFrame frame = new VideoFrame(new VideoFrame.SizedBuffer(width, height), 0, System.nanoTime());
    if (!firstFrameDelivered && firstFrameListener != null) firstFrameListener.run();
    firstFrameDelivered = true;
    observer.onFrameCaptured(frame);
  }

  /** Opens the device; returns an error description when it cannot be opened. */
  abstract String open();

  abstract void closed();
}
