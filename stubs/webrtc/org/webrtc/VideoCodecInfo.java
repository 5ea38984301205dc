// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.Collections;
import java.util.Map;

/** A video codec by name (VP8, VP9, H264, AV1) with its SDP parameters. */
public class VideoCodecInfo {
  public final String name;
  public final Map<String, String> params;

  public VideoCodecInfo(String name, Map<String, String> params) {
    this.name = name;
    this.params = params == null ? Collections.emptyMap() : params;
  }

  @Override
  public String toString() {
    return "VideoCodec{" + name + " " + params + "}";
  }
}
