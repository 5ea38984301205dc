// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc.audio;

/** The module a peer connection factory records and plays audio through. */
public interface AudioDeviceModule {}
