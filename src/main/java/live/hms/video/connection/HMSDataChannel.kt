package live.hms.video.connection

import java.nio.ByteBuffer
import live.hms.video.utils.HMSLogger
import org.webrtc.DataChannel

/**
 * A WebRTC data channel carrying UTF-8 text messages. [logTag] names the channel in logs.
 */
class HMSDataChannel(
    private val nativeChannel: DataChannel,
    private val observer: Observer,
    private val logTag: String
) {
    /**
     * Receives the channel's text messages.
     */
    interface Observer {
        /**
         * Messages are dropped unless this is overridden.
         */
        fun onMessage(value: String) = Unit
    }

    init {
        nativeChannel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit

            override fun onStateChange() {
                HMSLogger.d(TAG, "[$logTag] label=${nativeChannel.label()} state changed")
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // Copies only the bytes left in the buffer; reading advances its position.
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                val message = String(bytes, Charsets.UTF_8)
                HMSLogger.v(TAG, "[$logTag] onMessage: [size=${message.length}] $message")
                observer.onMessage(message)
            }
        })
    }

    /**
     * Returns false when the channel did not take the message (e.g. it is not open).
     */
    fun send(message: String): Boolean {
        // false marks the buffer as text, not binary.
        val buffer = DataChannel.Buffer(ByteBuffer.wrap(message.toByteArray(Charsets.UTF_8)), false)
        // A failed send is logged with the message and returned, never thrown.
        return nativeChannel.send(buffer).also { sent ->
            if (!sent) HMSLogger.w(TAG, "[$logTag] send failed: $message")
        }
    }

    fun close() {
        nativeChannel.close()
    }

    companion object {
        private const val TAG = "HMSDataChannel"
    }
}
