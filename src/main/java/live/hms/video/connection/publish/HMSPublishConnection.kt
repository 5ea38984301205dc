/*
 * Wraps a native WebRTC peer connection in the publish role and opens the `ion-sfu` data channel
 * on it at construction. The native observer sends each local ICE candidate to the signal as a
 * trickle. It hands ICE state changes and renegotiation requests to the publish observer inside
 * coroutines on HMSCoroutineScope. It drops the first renegotiation request, since the data
 * channel is negotiated during join. Closing shuts down the base connection and then the data
 * channel.
 */
package live.hms.video.connection.publish

import kotlinx.coroutines.launch
import live.hms.video.connection.HMSConnection
import live.hms.video.connection.HMSDataChannel
import live.hms.video.connection.helpers.HMSPeerConnectionObserver
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSIceCandidate
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

internal class HMSPublishConnection(
    peerConnectionFactory: PeerConnectionFactory,
    signal: ISignal,
    config: PeerConnection.RTCConfiguration,
    observer: IPublishConnectionObserver,
) :
    HMSConnection(HMSConnectionRole.PUBLISH, signal) {

    private val nativeObserver: HMSPeerConnectionObserver
    override val nativeConnection: PeerConnection
    private val apiDataChannel: HMSDataChannel

    init {
        nativeObserver = object : HMSPeerConnectionObserver(role) {
            override fun onIceCandidate(candidate: IceCandidate) {
                super.onIceCandidate(candidate)
                // Each candidate is sent tagged with this connection's role, so signaling can tell
                // it apart from candidates for other roles.
                signal.trickle(HMSTrickle(HMSIceCandidate.from(candidate), role))
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                super.onIceConnectionChange(newState)
                HMSCoroutineScope.launch {
                    observer.onIceConnectionChange(newState)
                }
            }

            override fun onRenegotiationNeeded() {
                super.onRenegotiationNeeded()
                HMSCoroutineScope.launch {
                    // Only the first renegotiation event is dropped, because the flag is set here:
                    // the first call returns early and the second and later calls reach the
                    // observer.
                    if(!apiChannelCreated) {
                        HMSLogger.d(TAG, "Ignoring onRenegotiationNeeded as data-channel with label=ion-sfu will be negotiate during join")
                        apiChannelCreated = true
                        return@launch
                    }

                    observer.onRenegotiationNeeded()
                }
            }

        }

        // The `!!` throws if the factory returns null, so construction fails and no connection
        // object is created.
        nativeConnection = peerConnectionFactory
            .createPeerConnection(config, nativeObserver)!!

        val dataChannelInit = DataChannel.Init().apply {
            protocol = "SCTP"
        }

        // This datachannel needs to be created on the publish connection before creating an offer.
        val channel = nativeConnection.createDataChannel("ion-sfu", dataChannelInit)
        HMSLogger.i(TAG, "Created data-channel `ion-sfu`")

        // The wrapper gets an observer with no overrides, so events on this channel are not
        // handled here.
        apiDataChannel = HMSDataChannel(channel, object : HMSDataChannel.Observer {}, "role=$role")
    }

    /**
     * Read and set only by the renegotiation handler above.
     */
    private var apiChannelCreated = false

    @Suppress("unused")
    private fun createDataChannel(label: String) {
    }


    /**
     * The base connection is closed first, then the API data channel.
     */
    override suspend fun close() {
        super.close()
        apiDataChannel.close()
    }

    companion object {
        private const val TAG = "HMSPublishConnection"
    }
}
