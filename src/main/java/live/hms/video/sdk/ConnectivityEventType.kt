package live.hms.video.sdk

import live.hms.video.audio.BluetoothErrorType

/**
 * Connectivity problems of the device that the SDK reports to the app, with the bluetooth error
 * each stands for.
 */
internal enum class ConnectivityEventType(val bluetoothErrorType: BluetoothErrorType) {
    // Android 12 and later: the BLUETOOTH_CONNECT permission is missing.
    BLUETOOTH_PERMISSION_ERROR(BluetoothErrorType.NoOS31Permission),

    // Before Android 12: the bluetooth permission is missing.
    BLUETOOTH_ERROR(BluetoothErrorType.NoOS12Permission),
}
