package live.hms.video.sdk.managers

import java.util.Locale
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

/**
 * Another peer asks to change the state of local tracks. A mute is applied at once (the track then
 * tells the server and the listener, like any local mute); an unmute only asks the app, through
 * onChangeTrackStateRequest.
 */
class TrackUpdateRequestedManager(private val store: SDKStore) : IManager<HMSNotifications.TrackUpdateRequest> {

    override fun getStore(): SDKStore = store

    override fun manage(params: HMSNotifications.TrackUpdateRequest): List<SDKUpdate> {
        val localPeer = getStore().localPeer ?: return listOf()
        // An id that matches no local track gives an empty list and no updates.
        val tracks = localPeer.allTracks.filter { it.trackId == params.trackid }
        return request(tracks, params.peerId, params.isMute)
    }

    /**
     * The bulk form: every local track matching the type and source, when the local role is among
     * the roles; a missing type, source or role list does not restrict.
     */
    fun manage(params: HMSNotifications.ChangeTrackMuteRequest): List<SDKUpdate> {
        val localPeer = getStore().localPeer ?: return listOf()
        // The role is compared by name; an empty role list matches no one.
        if (params.roles != null && !params.roles.contains(localPeer.hmsRole.name)) return listOf()
        val tracks = localPeer.allTracks.filter { track ->
            (params.type == null || track.type.toString().lowercase(Locale.ROOT) == params.type) &&
                (params.source == null || track.source == params.source)
        }
        return request(tracks, params.peerId, params.mute)
    }

    private fun request(tracks: List<HMSTrack>, requestedByPeerId: String?, mute: Boolean): List<SDKUpdate> {
        // Null when the id is null or the asking peer is not known here.
        val requestedBy = getStore().getPeerById(requestedByPeerId)
        // Tracks already in the asked state are left alone.
        return tracks.filter { it.isMute != mute }.mapNotNull { track ->
            if (mute) {
                track.setMute(true)
                null
            } else {
                // mute is false because this asks the app to unmute; the track stays muted until
                // the app acts.
                SDKUpdate.HMSTrackStateUpdate(track, requestedBy, false)
            }
        }
    }
}
