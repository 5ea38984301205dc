package live.hms.video.connection.stats

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer

/**
 * Receives the connection stats about once a second while in a room. The track or peer is null
 * when the room state no longer holds it.
 */
interface HMSStatsObserver {
    fun onRemoteVideoStats(videoStats: HMSRemoteVideoStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?)
    fun onRemoteAudioStats(audioStats: HMSRemoteAudioStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?)
    fun onLocalVideoStats(videoStats: HMSLocalVideoStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?)
    fun onLocalAudioStats(audioStats: HMSLocalAudioStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?)
    /**
     * Totals for the whole connection rather than one track, so no track or peer is passed.
     */
    fun onRTCStats(rtcStats: HMSRTCStatsReport)
}
