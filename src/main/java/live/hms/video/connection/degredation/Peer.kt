package live.hms.video.connection.degredation

import org.webrtc.RTCStats

/**
 * The local peer's subscribe connection, as its transport's selected candidate pair shows it.
 */
data class Peer(
    val currentRoundTripTime: Double?,
) : WebrtcStats() {
    companion object {
        /**
         * The key of this entry in StatsBundle.tracks, next to the track identifiers.
         */
        const val LOCAL_PEER = "local-peer"

        /**
         * The transport entry only names the selected pair; the figures come from the pair.
         */
        fun from(transport: RTCStats, candidatePair: RTCStats) = Peer(
            candidatePair.members["currentRoundTripTime"] as Double?,
        )
    }
}
