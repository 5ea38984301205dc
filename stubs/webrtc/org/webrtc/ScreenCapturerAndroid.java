// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Captures the screen through the media projection that the permission result grants. The
 * stand-in cannot mirror a display: it delivers frames of the requested screen size and rate.
 * A format change resizes the frames; stopping ends the projection, which calls the callback.
 */
public class ScreenCapturerAndroid extends TimedCapturer {
  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  @Override
  String open() {
    return mediaProjectionPermissionResultData == null ? "No media projection permission result" : null;
  }

  @Override void closed() { mediaProjectionCallback.onStop(); }
}
