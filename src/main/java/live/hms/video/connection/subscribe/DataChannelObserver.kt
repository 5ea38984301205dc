package live.hms.video.connection.subscribe

import kotlinx.coroutines.launch
import live.hms.video.connection.HMSDataChannel
import live.hms.video.utils.HMSCoroutineScope

/**
 * Passes the subscribe api channel's messages to the subscribe observer.
 */
internal class DataChannelObserver(private val observer: ISubscribeConnectionObserver) : HMSDataChannel.Observer {
    override fun onMessage(value: String) {
        // launch returns at once, so the data channel's callback does not wait for the handling.
        HMSCoroutineScope.launch { handleApiChannelMessage(observer, value) }
    }
}
