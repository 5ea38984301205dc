package live.hms.video.audio

/**
 * Why bluetooth audio devices cannot be used; the description goes into the error reported.
 */
enum class BluetoothErrorType(val description: String) {
    /** Android 12 (API 31) and above: the BLUETOOTH_CONNECT runtime permission is not granted. */
    NoOS31Permission("BLUETOOTH_CONNECT permission is not granted, bluetooth audio devices are not used"),

    /** Below Android 12: the BLUETOOTH permission is missing. */
    NoOS12Permission("BLUETOOTH permission is missing, bluetooth audio devices are not used"),
}
