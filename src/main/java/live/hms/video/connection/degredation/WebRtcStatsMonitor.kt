/*
 * Polls the transport's subscribe and publish WebRTC stats reports on a fixed period and turns
 * each pair of reports into a StatsBundle that is shared through a SharedFlow. The polling loop
 * runs only while the flow has collectors. Each tick calls retrieveStats, which needs both
 * reports; if either is missing, that tick emits nothing. Lost packets are always summed over the
 * subscribe report. Per-track data, received-packet totals and candidate-pair connection info are
 * gathered only after allowExtraStatsCollection(true). All results go into one map keyed by track
 * identifier, with fixed keys for the local peer and the two connections.
 */
package live.hms.video.connection.degredation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

import live.hms.video.transport.ITransport
import live.hms.video.utils.HMSLogger

import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

/**
 * delayPeriod is in milliseconds and sets the pause between polls; the default scope runs the
 * shared polling on Dispatchers.Default.
 */
class WebRtcStatsMonitor constructor(
    private val transport: ITransport,
    private val delayPeriod: Long = 1000,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : PacketStatistics {
    
    private val TAG = "HMSWebrtcStatsMonitor"
    
    /**
     * Replay size for shareIn, so a new subscriber gets the latest bundle at once.
     */
    private val NUMBER_OF_VALUES_TO_STORE: Int = 1

    /**
     * Enables collection of per-track and connection stats.
     */
    private var enableExtraStatsCollection = false

    /**
     * Emits a [StatsBundle] every [delayPeriod] milliseconds while subscribed.
     */
    override val flow: SharedFlow<StatsBundle> = flow {
        // Ends only when the collecting coroutine is cancelled; WhileSubscribed(0) cancels it as
        // soon as the last subscriber leaves and starts a fresh loop on the next subscription.
        while (true) {
            val stats = retrieveStats()
            // A tick with a missing report is skipped rather than emitting an empty bundle.
            if (stats != null)
                emit(stats)
            // The delay starts after retrieval, so ticks are spaced delayPeriod plus the retrieval
            // time.
            delay(delayPeriod)
        }
    }.shareIn(coroutineScope, SharingStarted.WhileSubscribed(0), NUMBER_OF_VALUES_TO_STORE)

    /**
     * To retrieve the data from [ITransport]. The data is presented in form of [StatsBundle]
     */
    private suspend fun retrieveStats(): StatsBundle? {
        // todo throw exception on null
        
        HMSLogger.v(TAG, "Start")
        
        // allStats is the subscribe side; publish stats are used only for local tracks and the
        // publish connection.
        val allStats = transport.getSubscribePacketStats()?.statsMap
        val allPublishStats = transport.getPublishPacketStats()?.statsMap

        // Both reports must be present; otherwise the method falls through to return null.
        if (allStats != null && allPublishStats != null) {
            val mutableTracks = mutableMapOf<String, WebrtcStats?>()

            var currentPacketsLost = 0L
            var totalPackets = 0L

            // Resolved even when extra collection is off, because the local track builders also
            // take the publish candidate pair.
            val publishCandidatePairInfo: RTCStats? = getSelectedCandidateInfo(allPublishStats)
            val subscribeCandidatePairInfo: RTCStats? = getSelectedCandidateInfo(allStats)
            
            val connectionInfo : MutableList<ConnectionInfo> = mutableListOf()
            if (enableExtraStatsCollection) {
                if(publishCandidatePairInfo != null) {
                    connectionInfo.add(
                        ConnectionInfo.PublishConnection.from(
                            publishCandidatePairInfo
                        )
                    )
                }
                if(subscribeCandidatePairInfo != null) {
                    connectionInfo.add(
                        ConnectionInfo.SubscribeConnection.from(
                            subscribeCandidatePairInfo
                        )
                    )
                }
            }
            
            if (enableExtraStatsCollection) {
                // Walks the publish report to build local audio and video entries from
                // outbound-rtp stats.
                allPublishStats.entries.forEach { entry ->

                    // only outbound-rtp entries describe the local tracks, skip everything else
                    if (entry.value.type != "outbound-rtp") {
                        return@forEach
                    }

                    val kind = getEntryType(entry)

                    val data = when (kind) {
                        "video" -> getDataForLocalVideo(entry, allPublishStats, publishCandidatePairInfo)
                        "audio" -> getDataForLocalAudio(entry, allPublishStats, publishCandidatePairInfo)
                        else -> null
                    }

                    // The else branch yields null and fails this check; a track without a
                    // trackIdentifier is dropped, and a repeated identifier overwrites the earlier
                    // entry.
                    if(data is Track) {
                        data.trackIdentifier?.let { mutableTracks.put(it, data) }
                    }
                }
            }
            // Runs after the publish loop, so a subscribe track with the same identifier replaces
            // a local one.
            allStats.entries.forEach { entry ->

                if (enableExtraStatsCollection) {
                    HMSLogger.v(TAG, "Extra time to log all stats start")
                    if (entry.value.type == "inbound-rtp") {
                        val kind = getEntryType(entry)

                        val data = when (kind) {
                            "video" -> getDataForVideo(entry, allStats)
                            "audio" -> getDataForAudio(entry, allStats)
                            else -> null
                        }

                        if(data is Track) {
                            data.trackIdentifier?.let { mutableTracks.put(it, data) }
                        }
                    }
                    // Sums packetsReceived from every subscribe entry that has a numeric value,
                    // not only from inbound-rtp entries.
                    getEntryFromStats("packetsReceived", entry)?.let {
                        totalPackets += it.toLong()
                    }
                    HMSLogger.v(TAG, "Extra time to log all stats end")
                }

                // Summed whatever the flag; for example, entries reporting 3 and 5 lost packets
                // give currentPacketsLost = 8.
                getEntryFromStats("packetsLost", entry)?.let {
                    currentPacketsLost += it.toLong()
                }
            }

            // Peer data comes from the subscribe side's transport and selected candidate pair and
            // is stored under the fixed LOCAL_PEER key.
            getDataForPeer(allStats)?.let { 
                mutableTracks[Peer.LOCAL_PEER] = it
            }

            // Fixed keys mean each map holds at most one publish connection and one subscribe
            // connection.
            connectionInfo.forEach { info ->
                when (info) {
                    is ConnectionInfo.PublishConnection -> {
                        mutableTracks[ConnectionInfo.PublishConnection.PUBLISH_CONNECTION] = info
                    }

                    is ConnectionInfo.SubscribeConnection -> {
                        mutableTracks[ConnectionInfo.SubscribeConnection.SUBSCRIBE_CONNECTION] = info
                    }
                }
            }

            // Writes the whole raw subscribe report to the statistics log file on every tick.
            HMSLogger.logFile(HMSLogger.LogFiles.STATISTICS, TAG, allStats )

            HMSLogger.v(TAG, "Stop")
            return StatsBundle(
                currentPacketsLost = currentPacketsLost,
                tracks = mutableTracks,
                totalPackets = totalPackets,
            )
        }
        return null
    }

    /**
     * Reads selectedCandidatePairId from the transport entry with the fixed id, then returns the
     * stats entry with that id; it returns null if the map, the transport entry or the pair id is
     * missing.
     */
    private fun getSelectedCandidateInfo(stats: Map<String, RTCStats>?): RTCStats? {

        val transportEntry = stats?.get("RTCTransport_0_1")
        val selectedCandidatePairId =
            transportEntry?.members?.get("selectedCandidatePairId")

        // this will be the connection between 2 peers
        val candidatePairInfo: RTCStats? = selectedCandidatePairId?.let {
            stats[it]
        }
        return candidatePairInfo
    }

    /**
     * Uses the same lookup as getSelectedCandidateInfo, but it needs both the transport entry and
     * the candidate pair to build a Peer.
     */
    private fun getDataForPeer(allStats: Map<String, RTCStats>): Peer? {

        val transportEntry = allStats["RTCTransport_0_1"]
        val selectedCandidatePairId =
            transportEntry?.members?.get("selectedCandidatePairId")

        // this will be the connection between 2 peers
        val candidatePairInfo: RTCStats? = allStats[selectedCandidatePairId]

        val peerData = if (transportEntry != null && candidatePairInfo != null) {
            Peer.from(transportEntry, candidatePairInfo)
        } else {
            null
        }

        return peerData
    }

    /**
     * A missing kind becomes the string "null", which matches neither "video" nor "audio", so that
     * entry produces no track.
     */
    private fun getEntryType(entry: Map.Entry<String, RTCStats>) =
        entry.value.members["kind"].toString()


    /**
     * Combines the outbound entry's members, the entry referenced by its trackId and the candidate
     * pair, and passes the entry's timestamp in microseconds.
     */
    private fun getDataForLocalVideo(
        entry: Map.Entry<String, RTCStats>,
        allStats: MutableMap<String, RTCStats>,
        candidatePairInfo: RTCStats?
    ): Track.LocalTrack.LocalVideo {

        val primaryEntry = entry.value.members
        val primaryTimestamp = entry.value.timestampUs
        val extraData = getTrackExtraEntry(entry, allStats)

        return Track.LocalTrack.LocalVideo.from(
            primaryEntry,
            extraData,
            candidatePairInfo,
            primaryTimestamp
        )
    }

    private fun getDataForLocalAudio(
        entry: Map.Entry<String, RTCStats>,
        allStats: MutableMap<String, RTCStats>,
        candidatePairInfo: RTCStats?
    ): Track.LocalTrack.LocalAudio {

        val primaryEntry = entry.value.members
        val primaryTimestamp = entry.value.timestampUs
        val extraData = getTrackExtraEntry(entry, allStats)

        return Track.LocalTrack.LocalAudio.from(
            primaryEntry,
            extraData,
            candidatePairInfo,
            primaryTimestamp
        )
    }

    /**
     * Remote tracks are built without connection info, using only the inbound entry and the entry
     * referenced by its trackId.
     */
    private fun getDataForVideo(entry: Map.Entry<String, RTCStats>, allStats: MutableMap<String, RTCStats>): Video {
        val primaryEntry = entry.value.members
        val primaryTimestamp = entry.value.timestampUs
        val extraData = getTrackExtraEntry(entry, allStats)

        return Video.from(primaryEntry, extraData, primaryTimestamp)
    }

    private fun getDataForAudio(entry: Map.Entry<String, RTCStats>, allStats: MutableMap<String, RTCStats>): Audio {
        val primaryEntry = entry.value.members
        val primaryTimestamp = entry.value.timestampUs
        val extraData = getTrackExtraEntry(entry, allStats)

        return Audio.from(primaryEntry, extraData, primaryTimestamp)
    }

    /**
     * The trackId member is used as a key into the same report; a missing or unmatched id gives
     * null extra data.
     */
    private fun getTrackExtraEntry(entry: Map.Entry<String, RTCStats>, allStats: MutableMap<String, RTCStats>): RTCStats? {
        val trackId = entry.value.members["trackId"]
        return allStats[trackId]
    }
    

    /**
     * Returns the named member only when it is numeric; with onlyForKind set, entries of any other
     * kind give null, and every call here leaves it unset.
     */
    private fun getEntryFromStats(entryName: String, entry: Map.Entry<String, RTCStats>, onlyForKind: String? = null): Number? {
        val correctKind = onlyForKind == null || entry.value.members["kind"] == onlyForKind
        if (correctKind) {
            val packets = entry.value.members[entryName]
            if (packets is Number) {
                HMSLogger.v(TAG, "Got $entryName from id ${entry.key}")
                return packets
            }
        }
        return null
    }

    /**
     * Looks up the stats referenced by the "trackId" member of an inbound stream entry
     * and returns their "trackIdentifier".
     */
    private fun getTrackIdForStream(
        inboundStreamEntry: Map.Entry<String, RTCStats>?,
        allStats: Map<String, RTCStats>
    ): String? {
        // An entry that is null or has no trackId member returns null early.
        val trackIdEntry = inboundStreamEntry?.value?.members?.get("trackId") ?: return null
        return allStats[trackIdEntry]?.members?.get("trackIdentifier").toString()
    }

    /**
     * Enables collection of per-track and connection stats.
     */
    fun allowExtraStatsCollection(allow: Boolean) {
        // Read at the start of each retrieval, so a change takes effect from the next poll.
        enableExtraStatsCollection = allow
    }
}
