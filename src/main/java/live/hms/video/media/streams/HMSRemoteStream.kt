package live.hms.video.media.streams

import com.google.gson.annotations.SerializedName
import live.hms.video.connection.subscribe.HMSSubscribeConnection
import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.utils.GsonUtils
import org.webrtc.MediaStream

/**
 * A stream received on the subscribe connection.
 */
class HMSRemoteStream(
    nativeStream: MediaStream,
    private val connection: HMSSubscribeConnection
) : HMSMediaStream(nativeStream) {

    /**
     * The JSON body sent on the data channel: this stream's id under "streamId" and the layer
     * under "video".
     */
    private data class VideoLayerRequest(
        @SerializedName("streamId") val streamId: String,
        @SerializedName("video") val video: HMSSimulcastLayer
    )

    /**
     * Asks the server, over the subscribe API data channel, to send this stream's video at [layer];
     * [HMSSimulcastLayer.NONE] stops it.
     */
    internal suspend fun setVideo(layer: HMSSimulcastLayer) {
        /**
         * Uses the native stream id, which the server matches against the stream it sent.
         */
        connection.sendOverApiDataChannel(GsonUtils.gson.toJson(VideoLayerRequest(id, layer)))
    }
}
