// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Makes peer connections, local streams, sources and tracks. Set it up with
 * {@code PeerConnectionFactory.initialize(InitializationOptions.builder(context).createInitializationOptions())}
 * once, then {@code PeerConnectionFactory.builder()...createPeerConnectionFactory()}.
 */
public class PeerConnectionFactory {
  private static volatile Context applicationContext;

  /** What the library is initialised with: the application context. */
  public static class InitializationOptions {
    final Context applicationContext;

    private InitializationOptions(Context applicationContext) { this.applicationContext = applicationContext; }
    public static Builder builder(Context applicationContext) { return new Builder(applicationContext); }

    public static class Builder {
      private final Context applicationContext;

      private Builder(Context applicationContext) { this.applicationContext = applicationContext; }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext);
      }
    }
  }

  public static void initialize(InitializationOptions options) {
    applicationContext = options.applicationContext;
  }

  public static Builder builder() { return new Builder(); }

  public static class Builder {
    private AudioDeviceModule audioDeviceModule;

    private Builder() {}

    /** The stand-in encodes and decodes no video, so it keeps no codec factories. */
    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (applicationContext == null) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory(this);
    }
  }

  /** The microphone module: recording while a connection sends audio. */
  final JavaAudioDeviceModule audioDeviceModule;

  /**
   * WebRTC builds a default JavaAudioDeviceModule when none is set; this stub keeps null then.
   */
  private PeerConnectionFactory(Builder builder) {
    audioDeviceModule = builder.audioDeviceModule instanceof JavaAudioDeviceModule
        ? (JavaAudioDeviceModule) builder.audioDeviceModule
        : null;
  }

  /**
   * rtcConfig is ignored here; WebRTC applies it, ICE servers included, to the new connection.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(this, observer);
  }

  public MediaStream createLocalMediaStream(String label) { return new MediaStream(label); }
  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id, source);
    source.addTrack(track);
    return track;
  }
}
