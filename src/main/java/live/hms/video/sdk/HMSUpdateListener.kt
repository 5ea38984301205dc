package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest

/**
 * Callbacks of a joined session: the join itself, changes to peers, tracks and the room, messages,
 * requests from other peers, and connection loss and recovery.
 */
interface HMSUpdateListener : IErrorListener {

    fun onJoin(room: HMSRoom)

    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer)

    fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom)

    fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer)

    fun onMessageReceived(message: HMSMessage)

    fun onRoleChangeRequest(request: HMSRoleChangeRequest)

    /**
     * The connection was lost and the SDK is reconnecting.
     */
    fun onReconnecting(error: HMSException)

    /**
     * Follows onReconnecting once the connection is back.
     */
    fun onReconnected()

    /**
     * The local peer was removed from the room, or the room ended; the SDK leaves by itself.
     */
    fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {}

    /**
     * Optional too; the default ignores the request.
     */
    fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {}
}
