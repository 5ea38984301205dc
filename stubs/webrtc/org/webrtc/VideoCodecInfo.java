// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** A video codec by name (VP8, VP9, H264, AV1). */
public class VideoCodecInfo {
  public final String name;

  public VideoCodecInfo(String name) {
    this.name = name;
  }
}
