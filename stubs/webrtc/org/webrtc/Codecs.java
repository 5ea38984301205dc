// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** What the stand-in's codec factories share: codec handles and the device's MediaCodec lookup. */
final class Codecs {
  /** A codec handle: the implementation a factory chose for a codec. */
  static final class Handle implements VideoEncoder, VideoDecoder {}

  /** The codecs WebRTC's built-in software (libvpx, libaom) encoders and decoders handle. */
  static final List<String> SOFTWARE = Arrays.asList("VP8", "VP9", "AV1");

  private static final Map<String, String> MIME_TYPES = Map.of(
      "VP8", "video/x-vnd.on2.vp8", "VP9", "video/x-vnd.on2.vp9", "H264", "video/avc", "AV1", "video/av01");

  private Codecs() {}

  static Handle software(VideoCodecInfo info) {
    return info != null && SOFTWARE.contains(info.name) ? new Handle() : null;
  }

  /** The device's MediaCodec for the codec: an encoder or decoder, hardware or software only. */
  static Handle mediaCodec(VideoCodecInfo info, boolean encoder, boolean hardware) {
    String mime = info == null ? null : MIME_TYPES.get(info.name);
    if (mime == null) return null;
    for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (codec.isEncoder() != encoder || codec.isHardwareAccelerated() != hardware) continue;
      for (String type : codec.getSupportedTypes()) {
        if (type.equalsIgnoreCase(mime)) return new Handle();
      }
    }
    return null;
  }
}
