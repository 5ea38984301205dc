package live.hms.video.sdk

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

/**
 * Callbacks of preview: the local tracks once they are ready, then changes seen before joining.
 */
interface HMSPreviewListener : IErrorListener {

    fun onPreview(room: HMSRoom, localTracks: Array<HMSTrack>)

    /**
     * Optional, since the body is empty; preview network quality updates arrive here.
     */
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}

    /**
     * Optional as well; does nothing unless overridden.
     */
    fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {}
}
