/*
 * Holds the round-trip time of the selected candidate pair for each of the two connections. The
 * role is fixed by the subclass, and each subclass carries a constant that names it as a key in a
 * StatsBundle's tracks.
 */
package live.hms.video.connection.degredation

import org.webrtc.RTCStats

/**
 * The selected candidate pair of the publish or the subscribe connection.
 */
sealed class ConnectionInfo : WebrtcStats() {
    abstract val currentRoundTripTime: Double?

    data class PublishConnection(override val currentRoundTripTime: Double?) : ConnectionInfo() {
        companion object {
            const val PUBLISH_CONNECTION = "publish-connection"

            /**
             * The value is null when the pair has no currentRoundTripTime member.
             */
            fun from(candidatePair: RTCStats) =
                PublishConnection(candidatePair.members["currentRoundTripTime"] as Double?)
        }
    }

    data class SubscribeConnection(override val currentRoundTripTime: Double?) : ConnectionInfo() {
        companion object {
            const val SUBSCRIBE_CONNECTION = "subscribe-connection"

            fun from(candidatePair: RTCStats) =
                SubscribeConnection(candidatePair.members["currentRoundTripTime"] as Double?)
        }
    }
}
