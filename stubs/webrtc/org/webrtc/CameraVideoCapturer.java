// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** A camera capturer that can switch to another camera. */
public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {
    void onCameraError(String errorDescription);

    void onCameraDisconnected();

    void onCameraFreezed(String errorDescription);

    void onCameraOpening(String cameraName);

    void onFirstFrameAvailable();

    void onCameraClosed();
  }

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
