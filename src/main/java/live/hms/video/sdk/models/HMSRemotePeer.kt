package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.models.role.HMSRole

/**
 * Another participant of the room; its tracks are the ones received from the server.
 */
class HMSRemotePeer(
    peerID: String,
    customerID: String,
    name: String,
    role: HMSRole,
    metadata: String = "",
) : HMSPeer(peerID, customerID, name, isLocal = false, role, metadata) {

    /**
     * Only the module sets it; OnTrackAddManager fills it and OnTrackRemoveManager clears it.
     */
    override var audioTrack: HMSRemoteAudioTrack? = null
        internal set

    override var videoTrack: HMSRemoteVideoTrack? = null
        internal set
}
