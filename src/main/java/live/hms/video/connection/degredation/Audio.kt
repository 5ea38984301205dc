package live.hms.video.connection.degredation

import java.math.BigInteger
import org.webrtc.RTCStats

/**
 * A remote audio track, from its inbound-rtp entry.
 */
data class Audio(
    override val bytesTransported: BigInteger?,
    override val trackIdentifier: String?,
    override val remoteTimestamp: Double?,
    val jitter: Double?,
    val packetsReceived: Long?,
    val packetsLost: Long?,
) : Track() {
    /**
     * The casts throw if a key holds another type: bytesReceived must be a BigInteger and
     * packetsReceived a Long. remoteTimestamp is primaryTimestamp, not a field of the entry.
     */
    companion object {
        /**
         * extraData is the entry that the inbound entry's trackId names; it holds the track
         * identifier. Each field is null when its key is absent.
         */
        fun from(audioStat: Map<String, Any?>, extraData: RTCStats?, primaryTimestamp: Double?) = Audio(
            audioStat["bytesReceived"] as BigInteger?,
            extraData?.members?.get("trackIdentifier") as String?,
            primaryTimestamp,
            audioStat["jitter"] as Double?,
            audioStat["packetsReceived"] as Long?,
            // packetsLost is a signed 32-bit counter in the report.
            (audioStat["packetsLost"] as Number?)?.toLong(),
        )
    }
}
