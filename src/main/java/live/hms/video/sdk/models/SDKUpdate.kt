package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.role.HMSRole

/**
 * A change the managers work out from a server notification or a local action; SDKDelegate's
 * fireUpdates passes each kind to its listener callback. Data classes, so equal updates compare
 * equal.
 */
sealed class SDKUpdate {

    data class Track(
        val update: HMSTrackUpdate,
        val track: HMSTrack,
        val peer: HMSPeer,
    ) : SDKUpdate() {
        /**
         * Another name for update; both read the same value.
         */
        val type: HMSTrackUpdate
            get() = update
    }

    data class Peer(
        val type: HMSPeerUpdate,
        val peer: HMSPeer,
    ) : SDKUpdate()

    data class Room(
        val type: HMSRoomUpdate,
    ) : SDKUpdate()

    data class Broadcast(
        val hmsMessage: HMSMessage,
    ) : SDKUpdate() {
        /**
         * Another name for hmsMessage; both read the same value.
         */
        val message: HMSMessage
            get() = hmsMessage
    }

    /**
     * Carries the same fields as the public HMSRoleChangeRequest model; requestedBy is null for an
     * unknown peer.
     */
    data class HMSRoleChangeRequest(
        val requestedBy: HMSPeer?,
        val suggestedRole: HMSRole,
        val token: String,
    ) : SDKUpdate()

    data class HMSPeerRemoved(
        val reason: String,
        val removedBy: HMSPeer?,
        val roomWasEnded: Boolean,
    ) : SDKUpdate()

    /**
     * mute is the state asked for; TrackUpdateRequestedManager sends this only for an unmute, with
     * false.
     */
    data class HMSTrackStateUpdate(
        val track: HMSTrack,
        val requestedBy: HMSPeer?,
        val mute: Boolean,
    ) : SDKUpdate()

    companion object {
        /**
         * The update for a local track that was muted or unmuted; null while there is no local
         * peer to report it for.
         */
        fun trackMuteUpdate(localTrack: HMSLocalTrack, store: SDKStore): SDKUpdate? {
            val localPeer = store.localPeer ?: return null
            val track = localTrack as HMSTrack
            // Reads the track's state at call time, so it must run after setMute for the update to
            // match.
            val update = if (track.isMute) HMSTrackUpdate.TRACK_MUTED else HMSTrackUpdate.TRACK_UNMUTED
            return Track(update, track, localPeer)
        }
    }
}
