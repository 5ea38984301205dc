package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSTrack

/**
 * A peer being heard, with its audio track and level; peer or track is null when not known here.
 */
data class HMSSpeaker(
    val peer: HMSPeer?,
    val hmsTrack: HMSTrack?,
    val level: Int,
)
