// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The capture thread a capturer delivers its frames on (named as the caller asks, a daemon). The
 * stand-in draws no GL texture, so it needs nothing of the shared EGL context.
 */
public class SurfaceTextureHelper {
  final ScheduledExecutorService thread;

  private SurfaceTextureHelper(String threadName) {
    this.thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread t = new Thread(runnable, threadName);
      t.setDaemon(true);
      return t;
    });
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  /** Ends the capture thread once the tasks already given to it have run. */
  public void dispose() {
    thread.shutdown();
  }
}
