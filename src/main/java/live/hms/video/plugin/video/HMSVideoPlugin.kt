package live.hms.video.plugin.video

import org.webrtc.VideoFrame

/**
 * A video plugin changes the local camera's frames before they are sent, for example to blur or
 * replace the background. An app extends this class and adds the plugin with HMSSDK.addPlugin.
 */
abstract class HMSVideoPlugin {

    /**
     * Whether the plugin can run on this device; an unsupported plugin is not added.
     */
    abstract fun isSupported(): Boolean

    /**
     * Prepares the plugin (models, buffers); runs once when it is added, before its first frame.
     */
    abstract suspend fun init()

    /**
     * Returns the frame to send in place of [input]; a new frame is released by the SDK once
     * sent.
     */
    abstract fun processVideoFrame(input: VideoFrame): VideoFrame

    /**
     * Releases what [init] took; runs when the plugin is removed.
     */
    abstract fun stop()
}
