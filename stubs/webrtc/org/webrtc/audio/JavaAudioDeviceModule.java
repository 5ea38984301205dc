// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc.audio;

import android.content.Context;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * The Android audio device module. The stand-in records nothing, but keeps WebRTC's timing:
 * recording starts when the first connection begins sending audio and stops when the last one
 * stops, and the AudioRecordStateCallback is told of both.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  /** Told when audio recording starts and stops. */
  public interface AudioRecordStateCallback {
    void onWebRtcAudioRecordStart();

    void onWebRtcAudioRecordStop();
  }

  /**
   * Gets each recorded microphone buffer before it is sent, and may change it in place; returns
   * the capture time to use. The stand-in records no microphone, so it gets no buffers.
   */
  public interface AudioBufferCallback {
    long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead, long captureTimestampNs);
  }

  public static Builder builder(Context context) { return new Builder(context); }

  public static class Builder {
    private AudioRecordStateCallback audioRecordStateCallback;

    /** The stand-in opens no AudioRecord, so it needs nothing of the context. */
    private Builder(Context context) {}

    public Builder setAudioRecordStateCallback(AudioRecordStateCallback audioRecordStateCallback) {
      this.audioRecordStateCallback = audioRecordStateCallback;
      return this;
    }

    public Builder setAudioBufferCallback(AudioBufferCallback audioBufferCallback) {
      return this;
    }

    /** Whether the platform's echo canceller runs on the recording; the stand-in records nothing to run it on. */
    public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(this);
    }
  }

  private final AudioRecordStateCallback audioRecordStateCallback;
  private final Set<Object> sendingConnections = new HashSet<>();

  private JavaAudioDeviceModule(Builder builder) {
    this.audioRecordStateCallback = builder.audioRecordStateCallback;
  }

  /**
   * Called by the stand-in's peer connections when they start or stop sending audio.
   */
  public synchronized void setRecording(Object connection, boolean sending) {
    boolean wasRecording = !sendingConnections.isEmpty();
    if (sending) sendingConnections.add(connection);
    else sendingConnections.remove(connection);
    boolean recording = !sendingConnections.isEmpty();
    if (recording == wasRecording || audioRecordStateCallback == null) return;
    if (recording) audioRecordStateCallback.onWebRtcAudioRecordStart();
    else audioRecordStateCallback.onWebRtcAudioRecordStop();
  }

}
