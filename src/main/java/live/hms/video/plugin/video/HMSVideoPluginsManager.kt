package live.hms.video.plugin.video

import kotlinx.coroutines.launch
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSAction
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.VideoPluginAnalytics
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.VideoSource

/**
 * Runs the added plugins, in the order added, on the frames of the local video [source], at the
 * plugin frame rate: of the frames captured at the input rate, only every n-th is processed and
 * sent, the others are dropped.
 */
internal class HMSVideoPluginsManager(
    private val source: VideoSource,
    analyticsEventsService: AnalyticsEventsService
) {
    companion object {
        private const val TAG = "HMSVideoPluginsManager"
    }

    val plugins = ArrayList<HMSVideoPlugin>()

    private val analytics = VideoPluginAnalytics(analyticsEventsService)
    /**
     * Stays 0 until setInputFps is called; then 0 / rate gives 0, which maxOf lifts to 1, so every
     * frame is processed.
     */
    private var inputFps = 0
    /**
     * Written from the coroutine that adds a plugin and read on the capture thread.
     */
    @Volatile
    private var frameInterval = 1
    /**
     * Counts every captured frame, including the ones that are dropped.
     */
    private var frameCount = 0L
    private var addInProgress = false

    private val processor = object : VideoProcessor {
        private var sink: VideoSink? = null

        override fun setSink(sink: VideoSink?) {
            this.sink = sink
        }

        override fun onCapturerStarted(success: Boolean) {
            HMSLogger.d(TAG, "capturer started: $success")
        }

        override fun onCapturerStopped() {
            HMSLogger.d(TAG, "capturer stopped")
        }

        override fun onFrameCaptured(frame: VideoFrame) {
            // Example: 30 fps input with interval 2 passes frames 0, 2, 4 and so on; skipped
            // frames never reach the sink.
            if (frameCount++ % frameInterval != 0L) return
            // A copy taken under the lock, so an add or remove during a frame never changes the
            // list being walked.
            val active = synchronized(plugins) { plugins.toList() }
            var output = frame
            for (plugin in active) {
                val next = plugin.processVideoFrame(output)
                // Releases a frame made by an earlier plugin once the next one returns a different
                // frame; the captured frame is never released here.
                if (output !== frame && next !== output) output.release()
                output = next
            }
            sink?.onFrame(output)
            // Releases the last plugin frame after the sink has it; the captured frame is left to
            // the capturer.
            if (output !== frame) output.release()
        }
    }

    fun setInputFps(fps: Int) {
        inputFps = fps
    }

    /**
     * Checks and starts [plugin], then puts it on the source; the result goes to [resultListener].
     * @throws live.hms.video.error.HMSException PlatformNotSupported when the plugin cannot run here,
     * AddAlreadyInProgress while another plugin is being added.
     */
    fun addPlugin(plugin: HMSVideoPlugin, resultListener: HMSActionResultListener, pluginFrameRate: Int) {
        // Checked before the add flag is claimed, so an unsupported plugin leaves no state behind.
        if (!plugin.isSupported()) {
            throw ErrorFactory.MediaPluginErrors.PlatformNotSupported(HMSAction.PLUGIN, "$plugin is not supported")
        }
        // Only one add runs at a time; the flag clears when init fails or once the plugin is in
        // the list.
        synchronized(plugins) {
            if (addInProgress) {
                throw ErrorFactory.MediaPluginErrors.AddAlreadyInProgress(HMSAction.PLUGIN, "Cannot add $plugin yet")
            }
            addInProgress = true
        }
        // Init runs in the coroutine, so from here on the result comes only through the listener,
        // never as a throw.
        HMSCoroutineScope.launch {
            try {
                plugin.init()
            } catch (e: Exception) {
                HMSLogger.e(TAG, "init of $plugin failed", e)
                // Clears the flag so a later add can proceed; this plugin is neither added nor
                // stopped.
                synchronized(plugins) { addInProgress = false }
                analytics.onError()
                resultListener.onError(ErrorFactory.MediaPluginErrors.InitFailed(HMSAction.PLUGIN, e.toString()))
                return@launch
            }
            // Example: input 30 and plugin rate 10 give every third frame; a non-positive rate
            // gives 1. The latest add sets the interval for all plugins.
            frameInterval = if (pluginFrameRate > 0) maxOf(1, inputFps / pluginFrameRate) else 1
            val first = synchronized(plugins) {
                plugins.add(plugin)
                addInProgress = false
                plugins.size == 1
            }
            // The processor is attached only with the first plugin; later plugins join the list it
            // already reads.
            if (first) source.setVideoProcessor(processor)
            HMSLogger.i(TAG, "added $plugin, processing every $frameInterval of $inputFps fps")
            analytics.onStart()
            resultListener.onSuccess()
        }
    }

    /**
     * Takes [plugin] off the source and stops it; without plugins the frames go straight through.
     */
    fun removePlugin(plugin: HMSVideoPlugin) {
        val empty = synchronized(plugins) {
            // A plugin that isn't in the list is neither detached nor stopped.
            if (!plugins.remove(plugin)) return
            plugins.isEmpty()
        }
        // The processor stays attached while other plugins remain; stop runs after removal, so
        // frames that copy the list afterwards skip this plugin.
        if (empty) source.setVideoProcessor(null)
        plugin.stop()
    }

    fun clean() {
        // The copy and the clear happen under one lock; the plugins are stopped outside it.
        val removed = synchronized(plugins) { plugins.toList().also { plugins.clear() } }
        // Detaches the processor even when the list was already empty.
        source.setVideoProcessor(null)
        removed.forEach { it.stop() }
    }
}
