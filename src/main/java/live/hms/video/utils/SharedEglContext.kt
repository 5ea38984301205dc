package live.hms.video.utils

import org.webrtc.EglBase

/**
 * One EGL context shared by the capturers and the video codecs, made on first use.
 */
object SharedEglContext {
    /**
     * lazy is synchronized by default, so concurrent first uses still create a single EglBase; it
     * is never released.
     */
    private val eglBase: EglBase by lazy { EglBase.create() }

    val context: EglBase.Context
        get() = eglBase.eglBaseContext
}
