// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import android.Manifest;
import android.content.pm.PackageManager;
import java.util.Arrays;

/**
 * The capturer of one of an enumerator's cameras. Opening needs the camera permission and a
 * camera the enumerator lists; otherwise the events handler gets the error, as a failed open does.
 */
class CameraCapturer extends TimedCapturer implements CameraVideoCapturer {
  private final CameraEnumerator enumerator;
  private final CameraEventsHandler events;
  private String cameraName;

  CameraCapturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler events) {
    this.enumerator = enumerator;
    this.cameraName = cameraName;
    this.events = events;
    this.firstFrameListener = events::onFirstFrameAvailable;
  }

  @Override
  String open() {
    events.onCameraOpening(cameraName);
    String error = null;
    if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      error = "Camera permission not granted";
    } else if (!isKnown(cameraName)) {
      error = "Unknown camera device " + cameraName;
    }
    if (error != null) events.onCameraError(error);
    return error;
  }

  @Override void closed() { events.onCameraClosed(); }
  private boolean isKnown(String name) { return Arrays.asList(enumerator.getDeviceNames()).contains(name); }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
    helper.thread.execute(() -> {
      if (!isKnown(cameraName)) {
        switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
        return;
      }
      this.cameraName = cameraName;
      String error = reopen();
      if (error != null) { switchEventsHandler.onCameraSwitchError(error); } else {
        switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
      }
    });
  }
}
