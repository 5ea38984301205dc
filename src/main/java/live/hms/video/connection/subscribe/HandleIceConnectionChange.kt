/*
 * Relays each new ICE connection state to the observer unchanged, keeping no state of its own.
 */
package live.hms.video.connection.subscribe

import org.webrtc.PeerConnection

internal suspend fun handleIceConnectionChange(observer: ISubscribeConnectionObserver, newState: PeerConnection.IceConnectionState) {
    observer.onIceConnectionChange(newState)
}
