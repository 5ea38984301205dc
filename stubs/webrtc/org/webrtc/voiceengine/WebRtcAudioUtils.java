// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc.voiceengine;

/**
 * Process-wide choices of WebRTC's software echo canceller, gain control and noise suppressor;
 * the stand-in processes no audio, so it keeps none of them.
 */
public final class WebRtcAudioUtils {
  private WebRtcAudioUtils() {}
  public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {}
  public static void setWebRtcBasedAutomaticGainControl(boolean enable) {}
  public static void setWebRtcBasedNoiseSuppressor(boolean enable) {}
}
