package live.hms.video.connection.subscribe

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.utils.HMSLogger
import org.webrtc.DataChannel
import org.webrtc.PeerConnection

/**
 * What the subscribe connection reports to the transport.
 */
interface ISubscribeConnectionObserver {

    /**
     * A message from the server on the "ion-sfu" data channel.
     */
    suspend fun onApiChannelMessage(message: String)

    /**
     * A data channel other than "ion-sfu"; it is left unused unless this is overridden.
     */
    suspend fun onDataChannel(dataChannel: DataChannel) {
        // By default the label is only logged; the channel is neither kept nor closed.
        HMSLogger.w("ISubscribeConnectionObserver", "Ignoring data channel label=${dataChannel.label()}")
    }

    suspend fun onTrackAdd(track: HMSTrack)

    suspend fun onTrackRemove(track: HMSTrack)

    suspend fun onIceConnectionChange(newState: PeerConnection.IceConnectionState)
}
