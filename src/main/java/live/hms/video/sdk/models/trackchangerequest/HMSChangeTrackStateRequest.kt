package live.hms.video.sdk.models.trackchangerequest

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer

/**
 * A request to mute or unmute one of this peer's tracks; [requestedBy] is null when not known.
 */
data class HMSChangeTrackStateRequest(
    val track: HMSTrack,
    val requestedBy: HMSPeer?,
    val mute: Boolean,
)
