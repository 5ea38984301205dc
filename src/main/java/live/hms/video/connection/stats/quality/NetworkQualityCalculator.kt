package live.hms.video.connection.stats.quality

import live.hms.video.connection.degredation.Peer
import live.hms.video.connection.degredation.StatsBundle

/**
 * Scores each stats sample from the packet loss since the previous sample and the round trip
 * time. Each limits list is ascending: a value within the first limit scores the list size, one
 * within the second scores one less, and one beyond the last scores 0. The lower of the two
 * scores wins; with neither measurable the quality is -1.
 */
class NetworkQualityCalculator internal constructor(
    private val lossPercentLimits: List<Double>,
    private val roundTripSecondsLimits: List<Double>,
) {
    private var previousPacketsLost: Long? = null
    private var previousPacketsReceived: Long? = null

    fun calculate(bundle: StatsBundle): HMSNetworkQuality {
        // The report's counters are totals since the connection started, so the change since the
        // previous sample is what this period lost and received.
        val lost = previousPacketsLost?.let { bundle.currentPacketsLost - it }
        // On the first sample both previous counters are null, so that sample is scored on round
        // trip alone.
        val received = previousPacketsReceived?.let { bundle.totalPackets - it }
        // Baselines are updated on every call, whether or not this sample can be scored.
        previousPacketsLost = bundle.currentPacketsLost
        previousPacketsReceived = bundle.totalPackets

        // With no packets since the previous sample there is no loss to score.
        val lossScore = if (lost != null && received != null && lost + received > 0) {
            score(lost * 100.0 / (lost + received), lossPercentLimits)
        } else {
            null
        }
        // Without a local peer entry or its round trip time, only loss is scored.
        val roundTripScore = (bundle.allStats[Peer.LOCAL_PEER] as? Peer)?.currentRoundTripTime?.let {
            score(it, roundTripSecondsLimits)
        }

        return HMSNetworkQuality(listOfNotNull(lossScore, roundTripScore).minOrNull() ?: -1)
    }

    private fun score(value: Double, limits: List<Double>): Int {
        // Limits must be ascending. With limits [1, 5, 10]: 0.5 scores 3, 4 scores 2, 10 scores 1
        // and 12 scores 0.
        val index = limits.indexOfFirst { value <= it }
        return if (index == -1) 0 else limits.size - index
    }
}
