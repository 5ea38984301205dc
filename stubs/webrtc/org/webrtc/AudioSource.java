// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** The microphone source of local audio tracks (the stand-in captures no audio). */
public class AudioSource {
  AudioSource() {}
}
