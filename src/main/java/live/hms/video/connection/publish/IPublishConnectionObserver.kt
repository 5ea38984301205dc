package live.hms.video.connection.publish

import org.webrtc.PeerConnection

/**
 * What the publish connection reports to the transport.
 */
internal interface IPublishConnectionObserver {

    /**
     * Called when the publish connection needs a new offer sent to the server.
     */
    suspend fun onRenegotiationNeeded()

    suspend fun onIceConnectionChange(newState: PeerConnection.IceConnectionState)
}
