// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import java.util.ArrayList;
import java.util.List;

/** The cameras Android's CameraManager reports, with their facing and output formats. */
public class Camera2Enumerator implements CameraEnumerator {
  /**
   * For a camera whose characteristics carry no stream configuration map: the common sizes a
   * phone camera captures, each up to 30 fps.
   */
  static final int[][] COMMON_SIZES = {{1280, 720}, {640, 480}, {320, 240}};
  static final int COMMON_MAX_FPS = 30;

  final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  /** Camera2 is used unless a camera is a LEGACY one (or the cameras cannot be read). */
  public static boolean isSupported(Context context) {
    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    try {
      for (String id : manager.getCameraIdList()) {
        Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
      }
      return true;
    } catch (CameraAccessException | RuntimeException e) { return false; }
  }

  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (CameraAccessException e) { return new String[0]; }
  }

  private CameraCharacteristics characteristics(String deviceName) {
    try {
      return cameraManager.getCameraCharacteristics(deviceName);
    } catch (CameraAccessException | IllegalArgumentException e) { return null; }
  }

  private boolean facing(String deviceName, int lensFacing) {
    CameraCharacteristics characteristics = characteristics(deviceName);
    Integer facing = characteristics == null ? null : characteristics.get(CameraCharacteristics.LENS_FACING);
    return facing != null && facing == lensFacing;
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return facing(deviceName, CameraCharacteristics.LENS_FACING_FRONT);
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return facing(deviceName, CameraCharacteristics.LENS_FACING_BACK);
  }

  /**
   * Each output size of the camera with the widest frame-rate range its auto-exposure offers.
   * Empty for a camera the manager does not know.
   */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    CameraCharacteristics characteristics = characteristics(deviceName);
    if (characteristics == null) return formats;
    CameraEnumerationAndroid.CaptureFormat.FramerateRange range =
        new CameraEnumerationAndroid.CaptureFormat.FramerateRange(1, COMMON_MAX_FPS);
    Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    if (fpsRanges != null && fpsRanges.length > 0) {
      range = new CameraEnumerationAndroid.CaptureFormat.FramerateRange(Integer.MAX_VALUE, 0);
      for (Range<Integer> r : fpsRanges) {
        // Merges all ranges, unlike WebRTC: [15,15] and [24,30] give [15,30], which no offered
        // range spans.
        range.min = Math.min(range.min, r.getLower());
        range.max = Math.max(range.max, r.getUpper());
      }
    }
    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    android.util.Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
    if (sizes != null && sizes.length > 0) {
      for (android.util.Size size : sizes) {
        // Every size shares that range here; WebRTC caps each by the size's minimum frame
        // duration, in fps times 1000.
        formats.add(new CameraEnumerationAndroid.CaptureFormat(size.getWidth(), size.getHeight(), range));
      }
    } else {
      for (int[] size : COMMON_SIZES) {
        formats.add(new CameraEnumerationAndroid.CaptureFormat(size[0], size[1], range));
      }
    }
    return formats;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(this, deviceName, eventsHandler);
  }
}
