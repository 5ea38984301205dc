package live.hms.video.sdk.models

import java.util.concurrent.CopyOnWriteArrayList
import live.hms.video.connection.stats.quality.HMSNetworkQuality
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.role.HMSRole

/**
 * A participant of the room. [peerID] is the session's id for the peer, [customerUserID] the id
 * the app gave the user in the token. Name, metadata, role and network quality change during the
 * call; only the SDK changes them.
 */
abstract class HMSPeer(
    val peerID: String,
    val customerUserID: String,
    name: String,
    val isLocal: Boolean,
    hmsRole: HMSRole,
    metadata: String,
) {
    /**
     * Apps read it; only setName writes it.
     */
    var name: String = name
        private set

    var metadata: String = metadata
        private set

    /**
     * Unlike the other fields, the whole module may set the role directly.
     */
    var hmsRole: HMSRole = hmsRole
        internal set

    /**
     * Null until a quality is first set.
     */
    var networkQuality: HMSNetworkQuality? = null
        private set

    /**
     * Subclasses narrow the type; HMSRemotePeer holds remote tracks.
     */
    abstract val audioTrack: HMSAudioTrack?

    abstract val videoTrack: HMSVideoTrack?

    /**
     * Tracks besides the main audio and video, such as a screen share.
     */
    val auxiliaryTracks: MutableList<HMSTrack> = CopyOnWriteArrayList()

    /**
     * The audio track, the video track and the auxiliary tracks, in that order.
     */
    val allTracks: Array<HMSTrack>
        get() = (listOfNotNull<HMSTrack>(audioTrack, videoTrack) + auxiliaryTracks).toTypedArray()

    internal fun setName(name: String) {
        this.name = name
    }

    internal fun setMetadata(metadata: String) {
        this.metadata = metadata
    }

    /**
     * Passing null clears the quality.
     */
    internal fun setNetworkQuality(networkQuality: HMSNetworkQuality?) {
        this.networkQuality = networkQuality
    }

    /**
     * Written by hand because HMSPeer is not a data class; tracks print through their own
     * toString.
     */
    override fun toString(): String {
        return "HMSPeer(peerID=$peerID, customerUserID=$customerUserID, name=$name, isLocal=$isLocal, " +
            "role=${hmsRole.name}, metadata=$metadata, audioTrack=$audioTrack, videoTrack=$videoTrack, " +
            "auxiliaryTracks=$auxiliaryTracks)"
    }
}
