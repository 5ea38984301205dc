package live.hms.video.connection.subscribe

import live.hms.video.connection.HMSDataChannel
import org.webrtc.DataChannel

internal suspend  fun handleDataChannel(
    dataChannel: DataChannel,
    observer: ISubscribeConnectionObserver,
    connection: HMSSubscribeConnection
) {
    // only the "ion-sfu" channel becomes the api channel; any other channel goes to the observer
    if (dataChannel.label() != "ion-sfu"){
        observer.onDataChannel(dataChannel)
        return
    }
    connection.api = HMSDataChannel(dataChannel, DataChannelObserver(observer), "role=${connection.role}")

    // flush messages queued while the api channel was not available
    connection.pendingAPIMessage.forEach {
        connection.api?.send(it)
    }
    // Cleared only after every queued message is sent; later messages go straight to the api
    // channel because it is already set.
    connection.pendingAPIMessage.clear()
}
