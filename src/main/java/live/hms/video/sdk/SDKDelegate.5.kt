package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.stopScreenShareSuspend

class SDKDelegate {

    /**
     * Storage component to store and fetch the values
     * of various components easily.
     */
    internal val store : SDKStore = SDKStore()

    companion object

    /**
     * Stop publishing tracks that we cannot publish because of policy changes
     *
     *
     * Get the disallowed tracks and notifies client of peer  updates.
     */
    private suspend fun unPublishTracksIfNeeded(peer : HMSLocalPeer, forceUnPublishVideoTrack : Boolean = false) {
        val tracksRemoved: MutableList<HMSTrack> = ArrayList()

        // look at the roles and unpublish whatever is needed as given in the role
        if (peer.hmsRole.publishParams?.allowed?.contains("video") != true || forceUnPublishVideoTrack) {
            peer.videoTrack?.let { tracksRemoved.add(it) }
            peer.videoTrack = null
        }

        if (peer.hmsRole.publishParams?.allowed?.contains("audio") != true) {
            peer.audioTrack?.let { tracksRemoved.add(it) }
            peer.audioTrack = null
        }

        // Failures while stopping the screen share are ignored
        if (peer.hmsRole.publishParams?.allowed?.contains("screen") != true && isScreenShared) {
            // Any failure here is swallowed, so the audio and video unpublish below still runs.
            runCatching {
                stopScreenShareSuspend()
            }
        }

        // Called even when tracksRemoved is empty, which passes an empty array.
        getTransportLayer().unpublish(tracksRemoved.toTypedArray())

        val peerList: MutableList<SDKUpdate> = ArrayList()

        // One TRACK_REMOVED update per dropped track, all sent together in a single fireUpdates
        // call.
        for (hmsTrack in tracksRemoved) {
            peerList.add(
                SDKUpdate.Track(
                    update = HMSTrackUpdate.TRACK_REMOVED, hmsTrack = hmsTrack, hmsPeer = peer
                )
            )
        }
        fireUpdates(peerList)
    }

    /**
     * Initializes the local tracks for the stored role and
     * applies that role's publish settings.
     * An [HMSException] raised on the way is logged and
     * passed to the error callback.
     */
    private suspend fun getLocalTracksByRoleAndApplySettings() {
        try {

            val role = store.getRole()
            // Runs before the null check, so local tracks are initialized even when no role is
            // stored.
            initLocalTracks(role)

            if (role == null) {
                HMSLogger.e("SDKDelegate", " No role found to apply publish-params")
            } else {
                applyRoleSettings(role)
            }
        } catch (ex: HMSException) {
            HMSLogger.e("OnPolicyChangeManager", "getLocalTracksByRoleAndApplySettings :: ${ex.message}")
            sendErrorCallback(ex)
        }
    }

}
