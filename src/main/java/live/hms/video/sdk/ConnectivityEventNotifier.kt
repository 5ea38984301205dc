package live.hms.video.sdk

import live.hms.video.error.ErrorFactory
import live.hms.video.utils.HMSLogger

/**
 * Reports connectivity events to the app as non-fatal errors, through the error listener that is
 * current when the event happens.
 */
internal class ConnectivityEventNotifier(private val errorListener: () -> IErrorListener?) {

    /**
     * The listener is looked up on each call; when it is null the event is only logged.
     */
    fun emitBluetoothError(type: ConnectivityEventType) {
        HMSLogger.w(TAG, "Bluetooth error: $type")
        errorListener()?.onError(ErrorFactory.BluetoothError(type.bluetoothErrorType))
    }

    companion object {
        private const val TAG = "ConnectivityEventNotifier"
    }
}
