/*
 * Base observer for a peer connection that logs each event with the connection's role and does
 * nothing else. Subclasses override only the events they act on, and can call super to keep the
 * log line. Candidates log at verbose level, and all other events at debug.
 */
package live.hms.video.connection.helpers

import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.utils.HMSLogger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/**
 * Logs every peer connection event with the connection's role; subclasses override the events
 * they act on.
 */
open class HMSPeerConnectionObserver(private val role: HMSConnectionRole) : PeerConnection.Observer {

    override fun onSignalingChange(newState: PeerConnection.SignalingState) {
        HMSLogger.d(TAG, "[role=$role] onSignalingChange: $newState")
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        HMSLogger.d(TAG, "[role=$role] onIceConnectionChange: $newState")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        HMSLogger.d(TAG, "[role=$role] onIceConnectionReceivingChange: $receiving")
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        HMSLogger.d(TAG, "[role=$role] onIceGatheringChange: $newState")
    }

    /**
     * Verbose level, since gathering produces many candidates per connection.
     */
    override fun onIceCandidate(candidate: IceCandidate) {
        HMSLogger.v(TAG, "[role=$role] onIceCandidate: $candidate")
    }

    override fun onRemoveStream(stream: MediaStream) {
        HMSLogger.d(TAG, "[role=$role] onRemoveStream: ${stream.id}")
    }

    override fun onDataChannel(dataChannel: DataChannel) {
        HMSLogger.d(TAG, "[role=$role] onDataChannel: ${dataChannel.label()}")
    }

    override fun onRenegotiationNeeded() {
        HMSLogger.d(TAG, "[role=$role] onRenegotiationNeeded")
    }

    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
        // The receiver's track can be null, and then the log shows null for its id.
        HMSLogger.d(TAG, "[role=$role] onAddTrack: ${receiver.track()?.id()} streams=${mediaStreams.map { it.id }}")
    }

    /**
     * The receiver may be null here, so both it and its track are read null-safely.
     */
    override fun onRemoveTrack(receiver: RtpReceiver?) {
        HMSLogger.d(TAG, "[role=$role] onRemoveTrack: ${receiver?.track()?.id()}")
    }

    companion object {
        private const val TAG = "HMSPeerConnectionObserver"
    }
}
