// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** The EGL context that video rendering and capture share; the stand-in does no GL drawing. */
public class EglBase {
  /** A handle on a shared EGL context. */
  public interface Context {}

  private final Context context = new Context() {};

  public static EglBase create() { return new EglBase(); }
  public Context getEglBaseContext() { return context; }
}
