package live.hms.video.sdk.models

import live.hms.video.sdk.SDKStore

/**
 * The room's peer list and local peer are read live from the store on each access, so they are
 * never copied into this object; equality and copies of this data class consider only the
 * constructor values.
 */
data class HMSRoom(
    /**
     * Returns the room id.
     */
    var roomId: String,

    /**
     * Returns the room name
     */
    var name: String,

    /**
     * Returns the HMSSDK store
     */
    private val store : SDKStore,

    /**
     * Returns the time when the room has been started
     */
    var startedAt: Long? = null,

){
    /** Returns the current RTMP streaming state of the room. */
    var rtmpHMSRtmpStreamingState: HMSRtmpStreamingState? = null
        /**
         * Only SDK code may update these states; apps read them.
         */
        internal set

    /** Returns the current server side recording state of the room. */
    var serverRecordingState: HMSServerRecordingState? = null
        internal set

    /** Returns the current Browser recording state of the room. */
    var browserRecordingState: HMSBrowserRecordingState? = null
        internal set

    /** Returns the state of HLS stream in the current room. */
    var hlsStreamingState: HMSHLSStreamingState? = null
        internal set

    /** Returns the state of HLS recording in the current room. */
    var hlsRecordingState: HmsHlsRecordingState? = null
        internal set


    /**
     * Returns the total number of peers in the room
     */
    var peerCount: Int = 0
        /**
         * Kept as its own field, so it need not match the size of peerList.
         */
        internal set


    /**
     * Returns the list of remote and local peers that are
     * in the current room.
     */
    val peerList: List<HMSPeer>
        get() = store.getPeers()

    /**
     * Returns the representation of the local peer.
     */
    val localPeer: HMSLocalPeer?
        get() = store.localPeer

    /**
     * Returns the session id.
     */
     var sessionId: String? = null
         internal set

}
