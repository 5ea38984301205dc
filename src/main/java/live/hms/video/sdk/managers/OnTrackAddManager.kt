package live.hms.video.sdk.managers

import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

/**
 * A remote track needs two halves: its metadata from the server ("on-track-add" or the peer list)
 * and the media track from the subscribe connection. They arrive in either order; whichever comes
 * second gives the track to its peer and reports TRACK_ADDED.
 */
class OnTrackAddManager(private val store: SDKStore) : IManager<HMSNotifications.TrackMetadata> {

    override fun getStore(): SDKStore = store

    override fun manage(params: HMSNotifications.TrackMetadata): List<SDKUpdate> =
        params.tracks.flatMap { manage(it, params.peer.peerId) }

    fun manage(track: HMSNotifications.Track, peerId: String): List<SDKUpdate> {
        // The metadata is stored before the lookup, so a media track arriving later finds it
        // through getTrackDataById.
        getStore().add(track, peerId)
        // No media track yet: nothing is reported, and manage(HMSTrack) finishes the pairing when
        // the media comes.
        val hmsTrack = getStore().getTrackById(track.trackId) ?: return listOf()
        return addToPeer(hmsTrack, track, peerId)
    }

    fun manage(track: HMSTrack): List<SDKUpdate> {
        // Stored before the lookup, so metadata arriving later finds this track through
        // getTrackById.
        getStore().add(track)
        val metadata = getStore().getTrackDataById(track.trackId) ?: return listOf()
        return addToPeer(track, metadata.trackData, metadata.peerId)
    }

    private fun addToPeer(
        track: HMSTrack,
        data: HMSNotifications.Track,
        peerId: String
    ): List<SDKUpdate> {
        // A local or unknown peer gets no track and no update, but both halves stay in the store.
        val peer = getStore().getPeerById(peerId) as? HMSRemotePeer
        if (peer == null) {
            HMSLogger.e(TAG, "Track ${track.trackId} for non-existent peer $peerId")
            return listOf()
        }
        // The media track takes the source, mute state and description the server sent.
        getStore().updateRTCTrack(data)

        // The first regular audio and video are the peer's main tracks; others are auxiliary.
        when {
            // A second regular audio or video, arriving while the main one is set, goes to the
            // auxiliary list instead of replacing it.
            track.source == REGULAR && track.type == HMSTrackType.AUDIO && peer.audioTrack == null ->
                peer.audioTrack = track as HMSRemoteAudioTrack
            track.source == REGULAR && track.type == HMSTrackType.VIDEO && peer.videoTrack == null ->
                peer.videoTrack = track as HMSRemoteVideoTrack
            else -> peer.auxiliaryTracks.add(track)
        }
        return listOf(SDKUpdate.Track(HMSTrackUpdate.TRACK_ADDED, track, peer))
    }

    companion object {
        private const val TAG = "OnTrackAddManager"
        /**
         * Compared to the server's source text exactly, so case matters.
         */
        private const val REGULAR = "regular"
    }
}
