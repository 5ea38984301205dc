/*
 * Models the local participant: a peer marked local, with a generated id and local track types.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.utils.IdHelper

class HMSLocalPeer(customerUserId: String, name: String, role: HMSRole, metadata: String = "") : HMSPeer(
    IdHelper.makePeerId(),
    customerUserId, name, isLocal = true,
      role, metadata) {

    override var audioTrack: HMSLocalAudioTrack? = null
        internal set

    override var videoTrack: HMSLocalVideoTrack? = null
        internal set

    /**
     * True if the role allows publishing or subscribing to anything; missing params or empty lists
     * count as false.
     */
    fun isWebrtcPeer(): Boolean {
        val isPublishing = hmsRole.publishParams?.allowed?.isNotEmpty() == true
        val isSubscribing = hmsRole.subscribeParams?.subscribeTo?.isNotEmpty() == true

        return isPublishing or isSubscribing
    }

    /**
     * Renames every HMSPeer occurrence in the parent's text.
     */
    override fun toString(): String {
        return super.toString().replace("HMSPeer", "HMSLocalPeer")
    }
}
