package live.hms.video.sdk

/**
 * Totals of the local tracks of one kind in one stats bundle; bitrates in kilobits per second.
 */
internal class PublishConnection {
    /**
     * Kept as a list rather than summed; the caller decides how to combine the values.
     */
    val availableOutgoingBitrates = mutableListOf<Double>()
    var bytesSent = 0L
    var packetsSent = 0L
}
