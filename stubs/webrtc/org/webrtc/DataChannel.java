// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * A data channel of a peer connection. It opens when the connection's ICE connects and closes
 * with it. As no remote peer speaks SCTP to the stand-in, no message arrives on it.
 */
public class DataChannel {
  /** How a channel is created. */
  public static class Init {
    public String protocol = "";
  }

  /** A message: its bytes (binary or UTF-8 text). */
  public static class Buffer {
    public final ByteBuffer data;

    public Buffer(ByteBuffer data, boolean binary) { this.data = data; }
  }

  /** Told of state changes, buffered amount changes and arriving messages. */
  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State {
    /**
     * No CLOSING, unlike WebRTC's enum.
     */
    CONNECTING, OPEN, CLOSED
  }

  private final String label;
  /** The connection's signaling thread, where observers are called. */
  private final Executor signalingThread;
  private volatile Observer observer;
  private volatile State state = State.CONNECTING;

  DataChannel(String label, Executor signalingThread) {
    this.label = label;
    this.signalingThread = signalingThread;
  }

  public String label() { return label; }
  public void registerObserver(Observer observer) { this.observer = observer; }

  /** Sends the message if the channel is open; returns whether it was sent. */
  public boolean send(Buffer buffer) {
    // Drops the bytes, unlike WebRTC, which queues them.
    return state == State.OPEN;
  }

  public void close() { setState(State.CLOSED); }

  void setState(State newState) {
    if (state == newState || state == State.CLOSED) return;
    state = newState;
    signalingThread.execute(() -> {
      Observer current = observer;
      if (current != null) current.onStateChange();
    });
  }
}
