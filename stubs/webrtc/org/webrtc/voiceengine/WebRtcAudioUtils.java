// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc.voiceengine;

/** Process-wide choices of WebRTC's software echo canceller, gain control and noise suppressor. */
public final class WebRtcAudioUtils {
  private static volatile boolean useWebRtcBasedAcousticEchoCanceler;
  private static volatile boolean useWebRtcBasedAutomaticGainControl;
  private static volatile boolean useWebRtcBasedNoiseSuppressor;

  private WebRtcAudioUtils() {}
  public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) { useWebRtcBasedAcousticEchoCanceler = enable; }
  public static void setWebRtcBasedAutomaticGainControl(boolean enable) { useWebRtcBasedAutomaticGainControl = enable; }
  public static void setWebRtcBasedNoiseSuppressor(boolean enable) { useWebRtcBasedNoiseSuppressor = enable; }
}
