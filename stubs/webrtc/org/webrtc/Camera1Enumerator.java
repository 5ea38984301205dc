// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import android.hardware.Camera;
import java.util.ArrayList;
import java.util.List;

/** The cameras of Android's older Camera API, named by index, facing and orientation. */
public class Camera1Enumerator implements CameraEnumerator {
  /** Frames are the same captured to a texture or not: the stand-in has no GL. */
  public Camera1Enumerator(boolean captureToTexture) {}

  private static String deviceName(int index) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(index, info);
    String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
    return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
  }

  /**
   * An unknown name gives -1 here, so callers give false or no formats, where WebRTC throws
   * IllegalArgumentException.
   */
  private static int index(String deviceName) {
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      if (deviceName(i).equals(deviceName)) return i;
    }
    return -1;
  }

  @Override
  public String[] getDeviceNames() {
    String[] names = new String[Camera.getNumberOfCameras()];
    for (int i = 0; i < names.length; i++) names[i] = deviceName(i);
    return names;
  }

  private static boolean facing(String deviceName, int facing) {
    int index = index(deviceName);
    if (index < 0) return false;
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(index, info);
    return info.facing == facing;
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return facing(deviceName, Camera.CameraInfo.CAMERA_FACING_FRONT);
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return facing(deviceName, Camera.CameraInfo.CAMERA_FACING_BACK);
  }

  /**
   * The camera's preview sizes, each with its widest preview frame-rate range (the API gives
   * those in thousandths of a frame per second). Empty when the camera cannot be opened.
   */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    int index = index(deviceName);
    if (index < 0) return formats;
    Camera camera;
    try {
      camera = Camera.open(index);
    } catch (RuntimeException e) { return formats; }
    try {
      Camera.Parameters parameters = camera.getParameters();
      CameraEnumerationAndroid.CaptureFormat.FramerateRange range =
          new CameraEnumerationAndroid.CaptureFormat.FramerateRange(1, Camera2Enumerator.COMMON_MAX_FPS);
      List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
      if (fpsRanges != null && !fpsRanges.isEmpty()) {
        range = new CameraEnumerationAndroid.CaptureFormat.FramerateRange(Integer.MAX_VALUE, 0);
        for (int[] r : fpsRanges) {
          // WebRTC keeps these ranges in thousandths; this stub stores whole frames per second.
          range.min = Math.min(range.min, r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] / 1000);
          range.max = Math.max(range.max, r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000);
        }
      }
      for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
        formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height, range));
      }
    } finally {
      camera.release();
    }
    return formats;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(this, deviceName, eventsHandler);
  }
}
