// Stand-in for WebRTC's Java API (org.webrtc): the native media engine cannot run on this JVM.
package org.webrtc;

/** A video decoder; the stand-in's decoders are handles of the implementation a factory chose. */
public interface VideoDecoder {}
