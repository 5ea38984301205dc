// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** A video encoder; the stand-in's encoders are handles of the implementation a factory chose. */
public interface VideoEncoder {}
