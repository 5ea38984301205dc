/*
 * Bridges WebRTC callbacks on the subscribe connection into the SDK: each override first calls the
 * base HMSPeerConnectionObserver, then passes the event on. Track additions, data channels, stream
 * removals and ICE state changes are launched on HMSCoroutineScope, so the WebRTC callback thread
 * returns without waiting. ICE candidates are sent straight to the signal as trickles. Removed
 * tracks reach the observer only if a track with the same id is already stored in
 * subscribeConnection.remoteStreams.
 */
package live.hms.video.connection.subscribe

import kotlinx.coroutines.launch
import live.hms.video.connection.helpers.HMSPeerConnectionObserver
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSIceCandidate
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

internal class HMSSubscribeConnectionNativeObserver(
    private val observer: ISubscribeConnectionObserver,
    private val subscribeConnection: HMSSubscribeConnection,
    private val remoteTrackFactory: RemoteTrackFactory,
    private val signal: ISignal,
    role: HMSConnectionRole,
) : HMSPeerConnectionObserver(role) {
    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
        super.onAddTrack(receiver, mediaStreams)
        // The shared subscribe connection is passed into the handler, which works with the same
        // remote stream state that getTrack later searches.
        HMSCoroutineScope.launch {
            handleAddTrack(
                mediaStreams, subscribeConnection, receiver, remoteTrackFactory, observer
            )
        }
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        super.onIceCandidate(candidate)
        // The role comes from subscribeConnection, not from the role given to the base class, so
        // the trickle is tagged with the connection's own role.
        val trickle =
            HMSTrickle(
                candidate = HMSIceCandidate.from(candidate),
                role = subscribeConnection.role
            )
        signal.trickle(trickle)
    }

    override fun onDataChannel(dataChannel: DataChannel) {
        super.onDataChannel(dataChannel)
        HMSCoroutineScope.launch {
            handleDataChannel(dataChannel, observer, subscribeConnection)
        }
    }

    override fun onRemoveStream(stream: MediaStream) {
        super.onRemoveStream(stream)
        HMSCoroutineScope.launch {
            handleRemoveStream(subscribeConnection, stream)
        }
    }

    override fun onRemoveTrack(receiver: RtpReceiver?) {
        super.onRemoveTrack(receiver)
        HMSCoroutineScope.launch {
            // The lookup runs inside the coroutine, so it sees remoteStreams as they are when the
            // coroutine runs, not when WebRTC fired the callback.
            val removedTrack = getTrack(receiver)
            // A receiver whose track was never stored, or a null receiver, only logs an error and
            // the observer is not told.
            if (removedTrack === null) {
                HMSLogger.e(TAG, "onRemoveTrack :: Track not found in saved references")
                return@launch
            }
            observer.onTrackRemove(removedTrack)
        }
    }

    // Looks up the saved remote track whose id matches the receiver's media track
    private fun getTrack(receiver: RtpReceiver?): HMSTrack? {
        // Linear scan over every stored stream and track; the first track with a matching id wins.
        for (stream in subscribeConnection.remoteStreams.values) {
            for (track in stream.tracks) {
                // If the receiver or its track is null, the right side is null and a track can
                // match only if its own trackId is null.
                if (track.trackId == receiver?.track()?.id()) {
                    return track
                }
            }
        }
        return null
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        super.onIceConnectionChange(newState)
        HMSCoroutineScope.launch {
            handleIceConnectionChange(observer, newState)
        }
    }

    companion object {
        private const val TAG = "HMSSubscribeConnection"
    }
}
