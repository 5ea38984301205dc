/*
 * Wraps a remote WebRTC video track and links the simulcast layer requested from the remote stream
 * to whether any sinks are attached. Adding a sink asks the sinkState callback about client-side
 * degradation; if neither that nor the degraded flag applies, the last expected layer is requested
 * again. Removing the last sink requests NONE, which stops video but keeps the expected layer for
 * the next addSink. Sink changes, playback toggles and layer requests run in HMSCoroutineScope, so
 * they finish after the call returns.
 */
package live.hms.video.media.tracks

import kotlinx.coroutines.launch
import live.hms.video.media.settings.HMSLayer
import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.settings.HMSSimulcastLayerDefinition
import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * sinkState gets true from addSink and false from removeSink; its result is read as whether
 * client-side degradation applies to this track.
 */
class HMSRemoteVideoTrack(override val stream: HMSRemoteStream, nativeTrack: VideoTrack, source: String = "regular", private val sinkState: suspend (Boolean, HMSRemoteVideoTrack) -> Boolean) : HMSVideoTrack(stream, nativeTrack, source), HMSRemoteTrack {
    val TAG = "HMSRemoteVideoTrack"
    /**
     * Defaults to HIGH, so the first addSink without a prior setLayer asks for HIGH. Setting it asks
     * the stream for the layer; NONE is not remembered as the expected layer.
     */
    internal var expectedLayer = HMSSimulcastLayer.HIGH
        @JvmName("requestExpectedLayer") set(layer) {
            HMSCoroutineScope.launch {
                stream.setVideo(layer)
            }
            if(layer != HMSSimulcastLayer.NONE) {
                field = layer
            }
        }

    /**
     * Written only through setCurrentLayer; nothing shown here links it to expectedLayer.
     */
    internal var currentLayer: HMSSimulcastLayer = HMSSimulcastLayer.NONE
        private set

    internal fun setCurrentLayer(layer: HMSSimulcastLayer) { currentLayer = layer }

    var layerDefinition: List<HMSSimulcastLayerDefinition> = arrayListOf<HMSSimulcastLayerDefinition>()
        internal set

    private val sinks: HashSet<VideoSink> by lazy {
        hashSetOf()
    }

    override fun isPlaybackAllowed(): Boolean {
        return isEnabled
    }

    /**
     * The change runs in a coroutine, so isPlaybackAllowed may still report the old value right
     * after this returns.
     */
    override fun setPlaybackAllowed(value: Boolean) {
        HMSCoroutineScope.launch {
            super.setEnabled(value)
        }
    }


    private var degraded = false
    override fun isDegraded(): Boolean {
        return degraded
    }

    internal override fun setDegraded(value: Boolean) {
        if(value != degraded) {
            degraded = value
        }
    }


    override fun addSink(sink: VideoSink) {
        HMSCoroutineScope.launch {
            HMSLogger.d(TAG, "Calling addsink")
            sinks.add(sink)
            // For example, if the callback returns true, no layer is requested, yet the sink is
            // still attached to the native track below.
            val clientSideDegradation = sinkState(true, this@HMSRemoteVideoTrack)
            if(!isDegraded() && !clientSideDegradation) {
                HMSLogger.d(TAG, "Turning video on")
                setExpectedLayer(expectedLayer) // re-request the last expected layer
            } else {
                HMSLogger.d(TAG, "NOT turning video on")
            }

            super.addSink(sink)
        }
    }

    override fun removeSink(sink: VideoSink) {
        HMSCoroutineScope.launch {
            val clientSideDegradation = sinkState(false, this@HMSRemoteVideoTrack)
            // Only a false callback clears degradation here; a true result leaves the flag
            // unchanged.
            if(!clientSideDegradation && isDegraded()) {
                setDegraded(false)
            }


            sinks.remove(sink)
            // no sinks left, so stop receiving video
            if (sinks.isEmpty()) {
                // Goes through the expectedLayer setter, so setVideo(NONE) is sent while the
                // stored layer is kept for the next addSink.
                setExpectedLayer(HMSSimulcastLayer.NONE)
            }

            super.removeSink(sink)
        }
    }

    internal fun setExpectedLayer(layer: HMSSimulcastLayer) {
        expectedLayer = layer
    }

    /**
     * HMSLayer has no NONE value, so this cannot stop video; only removing every sink does that.
     */
    fun setLayer(layer: HMSLayer) {
        val simulcastLayer: HMSSimulcastLayer = toSimulcastLayer(layer)
        setExpectedLayer(simulcastLayer)
    }

    fun getLayer(): HMSLayer {
        return toHMSLayer(expectedLayer)
    }

    override fun toString(): String {
        return "HMSRemoteVideoTrack{" +
                "trackId=" + trackId +
                ", isEnabled=" + isEnabled +
                '}'
    }

    private fun toSimulcastLayer(hmsLayer: HMSLayer): HMSSimulcastLayer {
        return when (hmsLayer) {
            HMSLayer.LOW -> HMSSimulcastLayer.LOW
            HMSLayer.MEDIUM -> HMSSimulcastLayer.MEDIUM
            HMSLayer.HIGH -> HMSSimulcastLayer.HIGH
        }
    }

    private fun toHMSLayer(simulcastLayer: HMSSimulcastLayer): HMSLayer {
        return when (simulcastLayer) {
            HMSSimulcastLayer.LOW -> HMSLayer.LOW
            HMSSimulcastLayer.MEDIUM -> HMSLayer.MEDIUM
            HMSSimulcastLayer.HIGH -> HMSLayer.HIGH
            // if no layer is set, treat it as HIGH layer
            HMSSimulcastLayer.NONE -> HMSLayer.HIGH
        }
    }
}
