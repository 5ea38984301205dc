// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** The result of creating or setting a session description. */
public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
