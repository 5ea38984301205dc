package live.hms.video.connection.subscribe

import live.hms.video.utils.HMSLogger
import org.webrtc.MediaStream

internal fun handleRemoveStream(connection: HMSSubscribeConnection, stream: MediaStream) {
    // find the saved remote stream wrapping this native stream and remove it
    val removedStream = connection.remoteStreams.values.find {
        it.compareNative(stream)
    }?.run {
        connection.remoteStreams.remove(id)
    }
    // A stream that matches nothing is only logged, and the map stays unchanged.
    if (removedStream == null) HMSLogger.e("HMSSubscribeConnection", "onRemoveStream :: Stream not found in saved references")
}
