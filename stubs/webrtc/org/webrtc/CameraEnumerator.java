// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.List;

/** Lists the device's cameras, their facing and formats, and makes their capturers. */
public interface CameraEnumerator {
  String[] getDeviceNames();

  boolean isFrontFacing(String deviceName);

  boolean isBackFacing(String deviceName);

  List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

  CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
