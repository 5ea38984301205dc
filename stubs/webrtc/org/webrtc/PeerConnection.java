// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A peer connection with Unified Plan semantics, without media transport. It keeps the signaling
 * state machine, writes offers and answers (an m-section per transceiver, a=msid:{stream} {track}
 * for each sent track, and one m=application section for data channels), and reads the tracks a
 * remote offer names the same way, reporting new ones with onAddTrack and dropped ones with
 * onRemoveTrack. Its ICE agent has one host candidate, a UDP socket on the loopback interface;
 * once both descriptions are set ICE goes CHECKING then CONNECTED and the data channels open.
 * Observers are called on the connection's signaling thread.
 */
public class PeerConnection {
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }
  public enum IceGatheringState { GATHERING, COMPLETE }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

  /** A STUN or TURN server; the stand-in gathers only its host candidate, so it keeps none of it. */
  public static class IceServer {
    private IceServer() {}

    public static Builder builder(List<String> urls) { return new Builder(); }

    public static class Builder {
      private Builder() {}
      public Builder setUsername(String username) { return this; }
      public Builder setPassword(String password) { return this; }
      public IceServer createIceServer() { return new IceServer(); }
    }
  }

  /** A connection's configuration: its ICE servers (unused, as the stand-in gathers only its host candidate). */
  public static class RTCConfiguration {
    public RTCConfiguration(List<IceServer> iceServers) {}
  }

  /** Told of the connection's events, on its signaling thread. */
  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    void onRemoveTrack(RtpReceiver receiver);
  }

  /** The label of the data channel the remote (SFU) side opens toward an answering connection. */
  static final String REMOTE_DATA_CHANNEL_LABEL = "ion-sfu";
  private static final String APPLICATION = "application";
  /**
   * onRenegotiationNeeded is posted to the signaling thread, as WebRTC does, this long after the
   * call that caused it, so that the caller (even a constructor creating its data channel) returns
   * first.
   */
  private static final long NEGOTIATION_NEEDED_DELAY_MS = 20;
  private static final int PING_TIMEOUT_MS = 200;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final ScheduledExecutorService signalingThread;
  private final DatagramSocket socket;
  private final String sessionId = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
  private long sessionVersion;
  /** The m-sections this side created, in mid order: transceivers and the application section. */
  private final List<Object> mediaSections = new ArrayList<>();
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<DataChannel> dataChannels = new ArrayList<>();
  private final Map<String, RtpReceiver> receivers = new LinkedHashMap<>();
  private final Map<String, MediaStream> remoteStreams = new HashMap<>();
  private boolean remoteOfferSeen;
  private boolean remoteDataChannelOpened;
  private String iceUfrag;
  private String icePwd;
  private String gatheredUfrag;
  private IceCandidate localCandidate;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  /** Negotiation became needed while an offer was out: it is raised once the state is stable again. */
  private boolean negotiationDeferred;
  private volatile IceConnectionState iceState = IceConnectionState.NEW;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
    this.signalingThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "signaling-thread");
      thread.setDaemon(true);
      return thread;
    });
    try {
      socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
      socket.setSoTimeout(PING_TIMEOUT_MS);
    } catch (SocketException e) {
      throw new IllegalStateException("Cannot open the ICE host candidate's socket", e);
    }
    newIceCredentials();
  }

  private void newIceCredentials() {
    iceUfrag = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36).substring(0, 4);
    icePwd = new BigInteger(130, RANDOM).toString(36);
  }

  /** Runs the task on the signaling thread, or right here once the connection closed that thread. */
  private void post(Runnable task) {
    try {
      signalingThread.execute(task);
    } catch (RejectedExecutionException closed) {
      task.run();
    }
  }

  private void negotiationNeeded() {
    if (signalingState == SignalingState.CLOSED) return;
    signalingThread.schedule(() -> {
      synchronized (this) {
        if (signalingState == SignalingState.CLOSED) return;
        if (signalingState != SignalingState.STABLE) { negotiationDeferred = true; return; }
      }
      observer.onRenegotiationNeeded();
    }, NEGOTIATION_NEEDED_DELAY_MS, TimeUnit.MILLISECONDS);
  }

  public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel = new DataChannel(label, signalingThread);
    dataChannels.add(channel);
    if (!mediaSections.contains(APPLICATION)) { mediaSections.add(APPLICATION); negotiationNeeded(); }
    if (iceState == IceConnectionState.CONNECTED) channel.setState(DataChannel.State.OPEN);
    return channel;
  }

  public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
    RtpSender sender = new RtpSender(track, init.streamIds, init.sendEncodings);
    RtpTransceiver transceiver = new RtpTransceiver(String.valueOf(mediaSections.size()), track.kind(), init.direction, sender);
    mediaSections.add(transceiver);
    transceivers.add(transceiver);
    negotiationNeeded();
    return transceiver;
  }

  public synchronized List<RtpSender> getSenders() {
    List<RtpSender> senders = new ArrayList<>();
    for (RtpTransceiver transceiver : transceivers) senders.add(transceiver.getSender());
    return senders;
  }

  /** Stops sending the sender's track: its m-section stays, no longer sending. */
  public synchronized boolean removeTrack(RtpSender sender) {
    for (RtpTransceiver transceiver : transceivers) {
      if (transceiver.getSender() != sender || sender.track() == null) continue;
      sender.removeTrack();
      transceiver.direction = transceiver.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
          ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
          : RtpTransceiver.RtpTransceiverDirection.INACTIVE;
      negotiationNeeded();
      updateRecording();
      return true;
    }
    return false;
  }

  /** Adds a remote candidate; it needs a remote description first. */
  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    // The candidate text is never parsed or used, so any string is accepted once a remote
    // description is set; WebRTC's addIceCandidate returns false for a candidate it cannot parse.
    return remoteDescription != null && signalingState != SignalingState.CLOSED;
  }

  public IceConnectionState iceConnectionState() { return iceState; }

  public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signalingState == SignalingState.CLOSED) {
      post(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."));
      return;
    }
    if (constraints != null && constraints.isTrue("IceRestart")) newIceCredentials();
    StringBuilder sdp = header();
    for (Object section : mediaSections) {
      if (section == APPLICATION) {
        applicationSection(sdp, 9, String.valueOf(mediaSections.indexOf(APPLICATION)), "actpass");
        continue;
      }
      RtpTransceiver transceiver = (RtpTransceiver) section;
      boolean audio = transceiver.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND);
      // Each m-section offers only one codec, Opus as payload 111 or VP8 as 96, whatever the
      // factories' encoders support; WebRTC lists every codec its encoder and decoder factories
      // offer.
      String rtpmap = audio ? "111 opus/48000/2" : "96 VP8/90000";
      mediaSection(sdp, transceiver.kind, 9, "UDP/TLS/RTP/SAVPF " + rtpmap.split(" ")[0], transceiver.getMid(),
          "actpass", transceiver.direction.sdp);
      line(sdp, "a=rtpmap:" + rtpmap);
      MediaStreamTrack track = transceiver.getSender().track();
      if (track == null) continue;
      for (String streamId : transceiver.getSender().streamIds) line(sdp, "a=msid:" + streamId + " " + track.id());
      List<String> rids = new ArrayList<>();
      for (RtpParameters.Encoding encoding : transceiver.getSender().encodings()) if (encoding.rid != null) rids.add(encoding.rid);
      for (String rid : rids) line(sdp, "a=rid:" + rid + " send");
      if (!rids.isEmpty()) line(sdp, "a=simulcast:send " + String.join(";", rids));
    }
    SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
    post(() -> sdpObserver.onCreateSuccess(offer));
  }

  /** Answers the remote offer section by section: receiving what it sends, accepting its data channels. */
  public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      post(() -> sdpObserver.onCreateFailure(
          "PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer."));
      return;
    }
    StringBuilder sdp = header();
    for (Section offered : Section.parse(remoteDescription.description)) {
      if (offered.kind.equals(APPLICATION)) {
        applicationSection(sdp, offered.port, offered.mid, "active");
        continue;
      }
      boolean offerSends = offered.direction.equals("sendrecv") || offered.direction.equals("sendonly");
      mediaSection(sdp, offered.kind, offered.port, offered.protoAndFormats, offered.mid, "active",
          offerSends ? "recvonly" : "inactive");
      for (String rtpmap : offered.rtpmaps) line(sdp, rtpmap);
    }
    SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
    post(() -> sdpObserver.onCreateSuccess(answer));
  }

  public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    String error = transition(true, sdp);
    if (error != null) { post(() -> sdpObserver.onSetFailure(error)); return; }
    localDescription = sdp;
    post(sdpObserver::onSetSuccess);
    gatherCandidate();
    connectIfNegotiated();
  }

  public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    String error = transition(false, sdp);
    if (error != null) { post(() -> sdpObserver.onSetFailure(error)); return; }
    remoteDescription = sdp;
    if (sdp.type == SessionDescription.Type.OFFER) {
      remoteOfferSeen = true;
      updateRemoteTracks(Section.parse(sdp.description));
    }
    post(sdpObserver::onSetSuccess);
    connectIfNegotiated();
  }

  /** Moves the signaling state for a local or remote offer or answer; returns an error if it may not. */
  private String transition(boolean local, SessionDescription sdp) {
    String which = local ? "local" : "remote";
    if (signalingState == SignalingState.CLOSED) {
      return "Failed to set " + which + " " + sdp.type.canonicalForm() + " sdp: The peer connection is closed.";
    }
    SignalingState ownOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState otherOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    SignalingState next;
    if (sdp.type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE || signalingState == ownOffer)) {
      next = ownOffer;
    } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == otherOffer) {
      next = SignalingState.STABLE;
    } else {
      return "Failed to set " + which + " " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState;
    }
    signalingState = next;
    post(() -> observer.onSignalingChange(next));
    if (next == SignalingState.STABLE && negotiationDeferred) {
      negotiationDeferred = false;
      negotiationNeeded();
    }
    return null;
  }

  /** Reports the tracks a remote offer names that are new, and drops those it no longer names. */
  private void updateRemoteTracks(List<Section> sections) {
    Map<String, String[]> named = new LinkedHashMap<>();
    for (Section section : sections) {
      boolean sends = section.port != 0 && (section.direction.equals("sendrecv") || section.direction.equals("sendonly"));
      if (!sends || section.kind.equals(APPLICATION)) continue;
      for (String[] msid : section.msids) named.put(msid[1], new String[] {section.kind, msid[0]});
    }
    for (Iterator<Map.Entry<String, RtpReceiver>> it = receivers.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, RtpReceiver> entry = it.next();
      if (named.containsKey(entry.getKey())) continue;
      it.remove();
      RtpReceiver receiver = entry.getValue();
      MediaStream stream = receiver.stream;
      if (receiver.track() instanceof AudioTrack) stream.removeTrack((AudioTrack) receiver.track());
      else stream.removeTrack((VideoTrack) receiver.track());
      receiver.track().dispose();
      post(() -> observer.onRemoveTrack(receiver));
      if (stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty()) {
        remoteStreams.remove(stream.getId());
        post(() -> observer.onRemoveStream(stream));
      }
    }
    for (Map.Entry<String, String[]> entry : named.entrySet()) {
      String trackId = entry.getKey();
      if (receivers.containsKey(trackId)) continue;
      MediaStream stream = remoteStreams.computeIfAbsent(entry.getValue()[1], MediaStream::new);
      MediaStreamTrack track = entry.getValue()[0].equals(MediaStreamTrack.AUDIO_TRACK_KIND)
          ? new AudioTrack(trackId) : new VideoTrack(trackId, null);
      if (track instanceof AudioTrack) stream.addTrack((AudioTrack) track);
      else stream.addTrack((VideoTrack) track);
      RtpReceiver receiver = new RtpReceiver(track, stream);
      receivers.put(trackId, receiver);
      post(() -> observer.onAddTrack(receiver, new MediaStream[] {stream}));
    }
  }

  /** Gathers the host candidate for the current ICE credentials, once per credentials. */
  private void gatherCandidate() {
    if (iceUfrag.equals(gatheredUfrag)) return;
    gatheredUfrag = iceUfrag;
    List<Section> sections = Section.parse(localDescription.description);
    String mid = sections.isEmpty() ? "0" : sections.get(0).mid;
    // For a host candidate, type preference is 126, local preference is 65535 and component 1
    // gives 256 - 1 = 255, which is 2130706431.
    long priority = (126L << 24) + (65535L << 8) + 255;
    String address = socket.getLocalAddress().getHostAddress();
    IceCandidate candidate = new IceCandidate(mid, 0, "candidate:" + Integer.toUnsignedString(address.hashCode())
        + " 1 udp " + priority + " " + address + " " + socket.getLocalPort() + " typ host generation 0 ufrag " + iceUfrag);
    localCandidate = candidate;
    post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
    post(() -> observer.onIceCandidate(candidate));
    post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
  }

  /** Once an offer and answer are both set, ICE connects and the data channels open. */
  private void connectIfNegotiated() {
    if (signalingState != SignalingState.STABLE || localDescription == null || remoteDescription == null || localCandidate == null) {
      return;
    }
    if (iceState != IceConnectionState.CONNECTED) {
      setIceState(IceConnectionState.CHECKING);
      // Unlike WebRTC, CONNECTED follows CHECKING without any connectivity check against the
      // remote candidates, which are never used.
      setIceState(IceConnectionState.CONNECTED);
      post(() -> observer.onIceConnectionReceivingChange(true));
      for (DataChannel channel : dataChannels) channel.setState(DataChannel.State.OPEN);
    }
    if (remoteOfferSeen && !mediaSections.contains(APPLICATION) && !remoteDataChannelOpened) {
      remoteDataChannelOpened = true;
      DataChannel channel = new DataChannel(REMOTE_DATA_CHANNEL_LABEL, signalingThread);
      channel.setState(DataChannel.State.OPEN);
      dataChannels.add(channel);
      post(() -> observer.onDataChannel(channel));
    }
    updateRecording();
  }

  private void setIceState(IceConnectionState state) {
    iceState = state;
    post(() -> observer.onIceConnectionChange(state));
  }

  /** The microphone records while this connection is connected and sends an audio track. */
  private void updateRecording() {
    boolean sendsAudio = false;
    for (RtpTransceiver transceiver : transceivers) sendsAudio |= transceiver.getSender().track() instanceof AudioTrack;
    if (factory.audioDeviceModule != null) {
      factory.audioDeviceModule.setRecording(this, sendsAudio && iceState == IceConnectionState.CONNECTED);
    }
  }

  /** Closes the connection and its data channels; it sends nothing more and fires no more ICE events. */
  public synchronized void close() {
    if (signalingState == SignalingState.CLOSED) return;
    signalingState = SignalingState.CLOSED;
    iceState = IceConnectionState.CLOSED;
    for (DataChannel channel : dataChannels) channel.close();
    socket.close();
    updateRecording();
    signalingThread.shutdown();
  }

  /** Reports the stats of this connection's transport and tracks, as measured now. */
  public void getStats(RTCStatsCollectorCallback callback) {
    RTCStatsReport report;
    synchronized (this) { report = statsReport(); }
    post(() -> callback.onStatsDelivered(report));
  }

  private RTCStatsReport statsReport() {
    double now = System.currentTimeMillis() * 1000.0;
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    String transportId = "RTCTransport_0_1";
    Map<String, Object> transport = new LinkedHashMap<>();
    if (iceState == IceConnectionState.CONNECTED) {
      String candidateId = "RTCIceCandidate_" + Integer.toUnsignedString(localCandidate.sdp.hashCode());
      String pairId = "RTCIceCandidatePair_" + candidateId;
      Map<String, Object> pair = new LinkedHashMap<>();
      Double roundTripTime = pingRoundTrip();
      if (roundTripTime != null) pair.put("currentRoundTripTime", roundTripTime);
      put(stats, now, "candidate-pair", pairId, pair);
      transport.put("selectedCandidatePairId", pairId);
    }
    put(stats, now, "transport", transportId, transport);
    for (int i = 0; i < transceivers.size(); i++) {
      RtpSender sender = transceivers.get(i).getSender();
      MediaStreamTrack track = sender.track();
      if (track == null) continue;
      String trackEntryId = "RTCMediaStreamTrack_sender_" + i;
      put(stats, now, "track", trackEntryId, trackMembers(track));
      Map<String, Object> m = rtpMembers(track, trackEntryId);
      // These counters stay zero because no RTP is sent or received here, while WebRTC reports the
      // bytes and packets it actually moved.
      m.put("bytesSent", BigInteger.ZERO);
      m.put("packetsSent", 0L);
      if (track instanceof VideoTrack) videoSendMembers(m, sender, ((VideoTrack) track).source);
      put(stats, now, "outbound-rtp", "RTCOutboundRTP" + kindName(track) + "Stream_" + i, m);
    }
    int j = 0;
    for (RtpReceiver receiver : receivers.values()) {
      String trackEntryId = "RTCMediaStreamTrack_receiver_" + j;
      put(stats, now, "track", trackEntryId, trackMembers(receiver.track()));
      Map<String, Object> m = rtpMembers(receiver.track(), trackEntryId);
      m.put("bytesReceived", BigInteger.ZERO);
      m.put("packetsReceived", 0L);
      m.put("packetsLost", 0);
      put(stats, now, "inbound-rtp", "RTCInboundRTP" + kindName(receiver.track()) + "Stream_" + j++, m);
    }
    return new RTCStatsReport(stats);
  }

  private static void put(Map<String, RTCStats> stats, double now, String type, String id, Map<String, Object> members) {
    stats.put(id, new RTCStats(now, type, id, members));
  }

  private static String kindName(MediaStreamTrack track) {
    return track instanceof AudioTrack ? "Audio" : "Video";
  }

  private static Map<String, Object> trackMembers(MediaStreamTrack track) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("trackIdentifier", track.id());
    return m;
  }

  private static Map<String, Object> rtpMembers(MediaStreamTrack track, String trackEntryId) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("kind", track.kind());
    m.put("trackId", trackEntryId);
    return m;
  }

  /**
   * The frames the source captured, at the size the sender's top active layer sends them. No
   * encoder limits the stand-in, so the quality limitation is "none" since the sender was made.
   */
  private static void videoSendMembers(Map<String, Object> m, RtpSender sender, VideoSource source) {
    if (source != null && source.framesDelivered() > 0) {
      double scale = sender.encodings().stream().filter(e -> e.active)
          .mapToDouble(e -> e.scaleResolutionDownBy == null ? 1.0 : e.scaleResolutionDownBy).min().orElse(1.0);
      m.put("frameWidth", (long) (source.lastWidth() / scale));
      m.put("frameHeight", (long) (source.lastHeight() / scale));
      m.put("framesPerSecond", (double) source.framesPerSecond());
    }
    m.put("qualityLimitationReason", "none");
    HashMap<String, Double> durations = new HashMap<>();
    durations.put("none", (System.nanoTime() - sender.createdNs) / 1e9);
    durations.put("cpu", 0.0);
    durations.put("bandwidth", 0.0);
    durations.put("other", 0.0);
    m.put("qualityLimitationDurations", durations);
  }

  /** The round trip of a datagram over the host candidate's socket, in seconds; null if it got lost. */
  private Double pingRoundTrip() {
    try {
      long start = System.nanoTime();
      // The datagram goes to this socket's own loopback address, so the measured time is a local
      // round trip, not the trip to the remote peer that WebRTC's currentRoundTripTime reports.
      socket.send(new DatagramPacket(new byte[1], 1, socket.getLocalSocketAddress()));
      socket.receive(new DatagramPacket(new byte[1], 1));
      return (System.nanoTime() - start) / 1e9;
    } catch (IOException e) { return null; }
  }

  private StringBuilder header() {
    StringBuilder sdp = new StringBuilder();
    line(sdp, "v=0");
    // Neither the header nor any section carries a=group:BUNDLE, a=msid-semantic or a=fingerprint,
    // all of which WebRTC's own offers and answers contain.
    line(sdp, "o=- " + sessionId + " " + (++sessionVersion) + " IN IP4 127.0.0.1");
    line(sdp, "s=-");
    line(sdp, "t=0 0");
    return sdp;
  }

  private void mediaSection(StringBuilder sdp, String kind, int port, String protoAndFormats, String mid, String setup, String direction) {
    line(sdp, "m=" + kind + " " + port + " " + protoAndFormats);
    transportLines(sdp, mid, setup);
    line(sdp, "a=" + direction);
  }

  private void applicationSection(StringBuilder sdp, int port, String mid, String setup) {
    line(sdp, "m=application " + port + " UDP/DTLS/SCTP webrtc-datachannel");
    transportLines(sdp, mid, setup);
    line(sdp, "a=sctp-port:5000");
  }

  private void transportLines(StringBuilder sdp, String mid, String setup) {
    line(sdp, "c=IN IP4 0.0.0.0");
    line(sdp, "a=ice-ufrag:" + iceUfrag);
    line(sdp, "a=ice-pwd:" + icePwd);
    line(sdp, "a=setup:" + setup);
    line(sdp, "a=mid:" + mid);
  }

  private static void line(StringBuilder sdp, String line) { sdp.append(line).append("\r\n"); }

  /** One m-section of an SDP text: kind, port, mid, direction, the tracks it names and its codecs. */
  private static final class Section {
    String kind;
    int port;
    String protoAndFormats;
    String mid;
    String direction = "sendrecv";
    final List<String[]> msids = new ArrayList<>();
    final List<String> rtpmaps = new ArrayList<>();

    static List<Section> parse(String sdp) {
      List<Section> sections = new ArrayList<>();
      Section current = null;
      for (String line : sdp.split("\r?\n")) {
        if (line.startsWith("m=")) {
          String[] parts = line.substring(2).split(" ", 3);
          current = new Section();
          current.kind = parts[0];
          current.port = Integer.parseInt(parts[1]);
          current.protoAndFormats = parts.length > 2 ? parts[2] : "";
          current.mid = String.valueOf(sections.size());
          sections.add(current);
        } else if (current == null) {
          continue;
        } else if (line.startsWith("a=mid:")) {
          current.mid = line.substring(6);
        } else if (line.startsWith("a=msid:") && line.split(" ").length == 2) {
          current.msids.add(line.substring(7).split(" "));
        } else if (line.startsWith("a=rtpmap:")) {
          current.rtpmaps.add(line);
        } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
          current.direction = line.substring(2);
        }
      }
      return sections;
    }
  }
}
