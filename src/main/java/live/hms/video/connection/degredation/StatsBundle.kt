package live.hms.video.connection.degredation

/**
 * One sample of the stats of both peer connections. tracks is keyed by track identifier, and by
 * [Peer.LOCAL_PEER] and the [ConnectionInfo] keys for the connection entries. Packet counts are
 * totals since the subscribe connection started; totalPackets is counted only while extra stats
 * collection is on.
 */
data class StatsBundle(
    val currentPacketsLost: Long,
    val tracks: Map<String, WebrtcStats?>,
    val totalPackets: Long,
) {
    /**
     * The entries of tracks that hold stats.
     */
    val allStats: Map<String, WebrtcStats> =
        tracks.entries.mapNotNull { (key, stats) -> stats?.let { key to it } }.toMap()
}
