/*
 * Turns one StatsBundle of per-track and per-connection WebRTC stats into HMSStatsObserver
 * callbacks. invoke plugs SDKStore lookups into convertBundleToStatsObserverEvents. That method
 * walks the bundle once. For each local or remote audio or video entry, it emits a per-track stats
 * object and adds the entry's bytes, packets and bitrate into one of four per-kind accumulators.
 * Connection entries only set the publish and subscribe round-trip times. After the walk, the
 * accumulators become audio, video and combined HMSRTCStats, and these are sent as one report.
 */
package live.hms.video.sdk

import kotlin.collections.plus
import live.hms.video.connection.degredation.Audio
import live.hms.video.connection.degredation.ConnectionInfo
import live.hms.video.connection.degredation.Peer
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.Track
import live.hms.video.connection.degredation.Video
import live.hms.video.connection.degredation.WebrtcStats
import live.hms.video.connection.stats.BitrateCalculator
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.media.settings.HMSVideoResolution
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSPeer

class BundleToStatsObserver {
    /**
     * The calculator is held as a field rather than created per call, so
     * getBitrateFromTrackUpdatePrev sees the same calculator instance for every bundle this object
     * converts.
     */
    private val bitrateCalculator = BitrateCalculator()

    /**
     * Tracks and their peers are looked up in the store by the stats key, the track identifier.
     */
    operator fun invoke(bundle: StatsBundle, hmsStatsObserver: HMSStatsObserver, store: SDKStore) =
        convertBundleToStatsObserverEvents(
            bundle,
            hmsStatsObserver,
            getTrackForId = { store.getTrackById(it) },
            getRemotePeerForTrackId = { store.getPeerByTrackId(it) },
            getLocalPeer = { store.localPeer },
        )

    /**
     * Per-track callbacks fire once per matching entry, and onRTCStats fires once per bundle, with
     * the totals of all its entries.
     */
    fun convertBundleToStatsObserverEvents(
        bundle: StatsBundle,
         hmsStatsObserver: HMSStatsObserver,
         getTrackForId: (trackId: String) -> HMSTrack?,
         getRemotePeerForTrackId: (trackId: String) -> HMSPeer?,
         getLocalPeer: () -> HMSLocalPeer?
    ) {
        // There is one accumulator per direction and media kind, each created fresh on every call,
        // so the report covers only this bundle's entries and nothing carries over from earlier
        // bundles.
        val audioPubConnection = PublishConnection()
        val videoPubConnection = PublishConnection()
        val audioSubConnection = SubscribeConnection()
        val videoSubConnection = SubscribeConnection()

        // Stay 0.0 when the bundle has no matching connection entry.
        var currentPublishRTT = 0.0
        var currentSubscribeRTT = 0.0


        // Each entry's key is passed as the track id to the lookup functions. Callbacks fire in
        // the bundle's iteration order, which also decides which connection entry's round-trip
        // time is kept when several appear.
        bundle.allStats.forEach { (statsKey, stats) ->
             when (stats) {
                is Peer -> {
                     // Peer not needed
                }

                is Track.LocalTrack.LocalVideo -> {
                    // The bitrate comes from the shared calculator rather than from this entry's
                    // fields alone. The same value goes both into the callback and into the
                    // publish accumulator.
                    val bitrate = bitrateCalculator.getBitrateFromTrackUpdatePrev(stats)
                    // A missing byte count is treated as 0, both in the callback and in the
                    // running sum.
                    val bytes = stats.bytesTransported?.toLong() ?: 0

                     // frameRate is widened to Double and stays null when the entry has none.
                     val localVideoStats = HMSLocalVideoStats(
                        roundTripTime = stats.roundTripTime,
                        bytesSent = bytes,
                        bitrate = bitrate,
                        resolution = stats.resolution,
                        frameRate = stats.frameRate?.toDouble(),
                        qualityLimitationReason = stats.qualityLimitations
                    )

                    // The track is null when the store no longer holds it.
                    hmsStatsObserver.onLocalVideoStats(
                        localVideoStats,
                        getTrackForId(statsKey),
                        getLocalPeer()
                    )

                    // Adds this track into the video publish totals read when building the
                    // onRTCStats report.
                    videoPubConnection.apply {
                        availableOutgoingBitrates.add(bitrate)
                        bytesSent += bytes
                        packetsSent += stats.packetsSent ?: 0
                    }
                }
                is Track.LocalTrack.LocalAudio -> {
                    val bitrate = bitrateCalculator.getBitrateFromTrackUpdatePrev(stats)
                    val bytes = stats.bytesTransported?.toLong() ?: 0
                    // Unlike the video branch, bytesSent here takes the raw converted value, so it
                    // stays null when bytesTransported is missing, while the accumulator below
                    // adds 0.
                    hmsStatsObserver.onLocalAudioStats(
                        HMSLocalAudioStats(
                            roundTripTime = stats.roundTripTime,
                            bytesSent = stats.bytesTransported?.toLong(),
                            bitrate = bitrate
                        ),
                        getTrackForId(statsKey),
                        getLocalPeer()
                    )
                    audioPubConnection.apply {
                        availableOutgoingBitrates.add(bitrate)
                        bytesSent += bytes
                        packetsSent += stats.packetsSent ?: 0
                    }
                }

                is Audio -> {
                    val bytes = stats.bytesTransported?.toLong() ?: 0
                    val bitrate = bitrateCalculator.getBitrateFromTrackUpdatePrev(stats)

                    // For remote tracks, the peer is resolved from the track id instead of using
                    // the local peer.
                    hmsStatsObserver.onRemoteAudioStats(
                        HMSRemoteAudioStats(
                            jitter = stats.jitter,
                            bytesReceived = bytes,
                            bitrate = bitrate,
                            packetsReceived = stats.packetsReceived,
                            packetsLost = stats.packetsLost
                        ),
                        getTrackForId(statsKey),
                        getRemotePeerForTrackId(statsKey)
                    )
                    // Adds this track into the audio subscribe totals, with a missing
                    // packetsReceived counted as 0.
                    audioSubConnection.apply {
                        bytesReceived += bytes
                        availableIncomingBitrates.add(bitrate)
                        packetsReceived += stats.packetsReceived ?: 0
                    }
                }
                is Video -> {
                    val bytes = stats.bytesTransported?.toLong() ?: 0
                    val bitrate = bitrateCalculator.getBitrateFromTrackUpdatePrev(stats)

                    // A resolution is built only when both dimensions are present. For example,
                    // width 1280 with a null height gives a null resolution rather than a partial
                    // one.
                    val frameSize = if (stats.frameWidth != null && stats.frameHeight != null ) {
                        HMSVideoResolution(
                            stats.frameWidth.toInt(),
                             stats.frameHeight.toInt()
                        )
                    } else {
                        null
                    }

                    hmsStatsObserver.onRemoteVideoStats(
                        HMSRemoteVideoStats(
                            jitter = stats.jitter,
                            bytesReceived = bytes,
                            bitrate = bitrate,
                            packetsReceived = stats.packetsReceived,
                            packetsLost = stats.packetsLost,
                            resolution = frameSize,
                            framesPerSecond = stats.framesPerSecond
                        ),
                        getTrackForId(statsKey),
                        getRemotePeerForTrackId(statsKey)
                    )
                    videoSubConnection.apply {
                        bytesReceived += bytes
                        availableIncomingBitrates.add(bitrate)
                        packetsReceived += stats.packetsReceived ?: 0
                    }
                }
                is ConnectionInfo.PublishConnection -> {
                    // A null round-trip time sets 0.0 instead of keeping an earlier value. If
                    // several publish entries appear, the last one processed wins.
                    currentPublishRTT = stats.currentRoundTripTime ?: 0.0
                }
                is ConnectionInfo.SubscribeConnection -> {
                    // Follows the same rule as the publish branch: null gives 0.0, and the last
                    // subscribe entry wins.
                    currentSubscribeRTT = stats.currentRoundTripTime ?: 0.0
                }
                else -> {
                     // Only fails when JVM assertions are enabled; otherwise unknown entries are
                     // ignored.
                     assert(false) { "Should not have reached here" }
                }
            }
        }

            // average() of an empty list is NaN, so bitrates read NaN when the bundle has no track
            // of that kind; packetsLost is always 0.
            val allVideoHMSRTCStatsReport = HMSRTCStats(
                bytesSent = videoPubConnection.bytesSent,
                bytesReceived = videoSubConnection.bytesReceived,
                packetsReceived = videoSubConnection.packetsReceived,
                packetsLost = 0,
                bitrateSent = videoPubConnection.availableOutgoingBitrates.average(),
                bitrateReceived = videoSubConnection.availableIncomingBitrates.average(),
                roundTripTime = (currentSubscribeRTT + currentPublishRTT) / 2
            )

            // Audio and video share one roundTripTime, the mean of the two connection RTTs. For
            // example, publish 0.1 and subscribe 0.3 give 0.2, while a bundle with only a 0.1
            // publish entry gives 0.05, because the missing side counts as 0.0.
            val allAudioHMSRTCStatsReport = HMSRTCStats(
                bytesSent = audioPubConnection.bytesSent,
                bytesReceived = audioSubConnection.bytesReceived,
                packetsReceived = audioSubConnection.packetsReceived,
                packetsLost = 0,
                bitrateSent = audioPubConnection.availableOutgoingBitrates.average(),
                bitrateReceived = audioSubConnection.availableIncomingBitrates.average(),
                roundTripTime = (currentSubscribeRTT + currentPublishRTT) / 2
            )

            // Total bitrates average the combined list of per-track bitrates, not the two per-kind
            // averages. For example, audio [32] with video [500, 700] gives 1232 / 3 ≈ 410.7, not
            // (32 + 600) / 2 = 316. The total is therefore not NaN when only one kind has tracks.
            val totalHMSRtcStats = HMSRTCStats(
                bytesSent = allAudioHMSRTCStatsReport.bytesSent + allVideoHMSRTCStatsReport.bytesSent,
                bytesReceived = allAudioHMSRTCStatsReport.bytesReceived + allVideoHMSRTCStatsReport.bytesReceived,
                packetsReceived = allAudioHMSRTCStatsReport.packetsReceived + allVideoHMSRTCStatsReport.packetsReceived,
                packetsLost = allAudioHMSRTCStatsReport.packetsLost + allVideoHMSRTCStatsReport.packetsLost,
                bitrateSent = (audioPubConnection.availableOutgoingBitrates + videoPubConnection.availableOutgoingBitrates).average(),
                bitrateReceived = (audioSubConnection.availableIncomingBitrates + videoSubConnection.availableIncomingBitrates).average(),
                roundTripTime = (currentSubscribeRTT + currentPublishRTT) / 2
            )

            // Bundles the total, audio and video figures into the single report passed to
            // onRTCStats.
            val hmsRTCStatsReport = HMSRTCStatsReport(
                total = totalHMSRtcStats,
                audio = allAudioHMSRTCStatsReport,
                video = allVideoHMSRTCStatsReport
            )

            // Emitted after the loop, so one bundle produces one report.
            hmsStatsObserver.onRTCStats(hmsRTCStatsReport)
    }
}
