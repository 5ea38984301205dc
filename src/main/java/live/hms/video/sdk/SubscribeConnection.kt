package live.hms.video.sdk

/**
 * Totals of the remote tracks of one kind in one stats bundle; bitrates in kilobits per second.
 */
internal class SubscribeConnection {
    /**
     * Kept as a list rather than summed; the caller decides how to combine the values.
     */
    val availableIncomingBitrates = mutableListOf<Double>()
    var bytesReceived = 0L
    var packetsReceived = 0L
}
