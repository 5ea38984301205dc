/*
 * Peer connection in the subscribe role: a native observer receives the WebRTC callbacks, remote
 * streams are kept by id, and outgoing messages go over the api data channel or wait in a queue
 * until that channel is assigned and the queue is flushed.
 */
package live.hms.video.connection.subscribe

import live.hms.video.connection.HMSConnection
import live.hms.video.connection.HMSDataChannel
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSLogger
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

class HMSSubscribeConnection(
    peerConnectionFactory: PeerConnectionFactory,
    signal: ISignal,
    config: PeerConnection.RTCConfiguration,
    observer: ISubscribeConnectionObserver,
    remoteTrackFactory: RemoteTrackFactory,
) : HMSConnection(HMSConnectionRole.SUBSCRIBE, signal) {

    companion object {
        private const val TAG = "HMSSubscribeConnection"
    }

    /**
     * Must be initialised before nativeConnection, which passes it to createPeerConnection.
     */
    private val nativeObserver = HMSSubscribeConnectionNativeObserver(observer, this, remoteTrackFactory, signal, role)
    /**
     * The !! throws if the factory returns null.
     */
    override val nativeConnection: PeerConnection =
            peerConnectionFactory.createPeerConnection(config, nativeObserver)!!



    internal var api: HMSDataChannel? = null


    internal val pendingAPIMessage : MutableList<String> = mutableListOf()
    internal val remoteStreams = HashMap<String,HMSRemoteStream>()
    /**
     * if DC is available, it will send the message
     * else it will add the message in Queue
     * */
    suspend fun sendOverApiDataChannel(message: String) {
        // With a channel set, the message is sent and return skips queueing.
        api?.run {
            send(message)
            return
        }
        HMSLogger.w(TAG, "API is null. Adding to queue")
        //add to queue
        pendingAPIMessage.add(message)
    }


    override suspend fun close() {
        super.close()
        // Closed after the base close.
        api?.close()
    }

}
