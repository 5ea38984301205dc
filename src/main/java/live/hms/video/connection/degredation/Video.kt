package live.hms.video.connection.degredation

import java.math.BigInteger
import org.webrtc.RTCStats

/**
 * A remote video track, from its inbound-rtp entry.
 */
data class Video(
    override val bytesTransported: BigInteger?,
    override val trackIdentifier: String?,
    override val remoteTimestamp: Double?,
    val jitter: Double?,
    val packetsReceived: Long?,
    val packetsLost: Long?,
    val frameWidth: Long?,
    val frameHeight: Long?,
    val framesPerSecond: Double?,
) : Track() {
    /**
     * A frameWidth or frameHeight that is not a Long throws. framesPerSecond is read as any Number
     * and widened to Double.
     */
    companion object {
        /**
         * As [Audio.from], plus the frame size and rate; each field is null when its key is absent.
         */
        fun from(videoStat: Map<String, Any?>, extraData: RTCStats?, primaryTimestamp: Double?) = Video(
            videoStat["bytesReceived"] as BigInteger?,
            extraData?.members?.get("trackIdentifier") as String?,
            primaryTimestamp,
            videoStat["jitter"] as Double?,
            videoStat["packetsReceived"] as Long?,
            (videoStat["packetsLost"] as Number?)?.toLong(),
            videoStat["frameWidth"] as Long?,
            videoStat["frameHeight"] as Long?,
            (videoStat["framesPerSecond"] as Number?)?.toDouble(),
        )
    }
}
