// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A media section of a connection: its mid, direction and sender. */
public class RtpTransceiver {
  public enum RtpTransceiverDirection {
    SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive");

    final String sdp;

    RtpTransceiverDirection(String sdp) { this.sdp = sdp; }
  }

  /** How a transceiver is added: its direction, the stream ids of its track and its encodings. */
  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;
    final List<String> streamIds;
    final List<RtpParameters.Encoding> sendEncodings;

    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds, List<RtpParameters.Encoding> sendEncodings) {
      this.direction = direction;
      this.streamIds = new ArrayList<>(streamIds);
      this.sendEncodings = new ArrayList<>(sendEncodings);
    }
  }

  private final String mid;
  final String kind;
  volatile RtpTransceiverDirection direction;
  private final RtpSender sender;

  RtpTransceiver(String mid, String kind, RtpTransceiverDirection direction, RtpSender sender) {
    this.mid = mid;
    this.kind = kind;
    this.direction = direction;
    this.sender = sender;
  }

  public String getMid() { return mid; }
  /**
   * No getReceiver(), getDirection() or setDirection() here, unlike WebRTC's RtpTransceiver.
   */
  public RtpSender getSender() { return sender; }
}
