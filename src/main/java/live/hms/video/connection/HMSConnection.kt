/*
 * Wraps a WebRTC PeerConnection for one role, publish or subscribe. Its callback-based offer,
 * answer, description and stats calls become suspend functions that resume with the result, or
 * throw an ErrorFactory WebRTC error tagged with the role's action. The remote description must be
 * set before candidates reach the native connection. Until then, addIceCandidate queues them in
 * candidates, and a successful setRemoteDescription opens the way for later ones.
 */
package live.hms.video.connection

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.error.ErrorFactory
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSLogger
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * A peer connection (publish or subscribe) with suspending forms of its callback methods.
 */
abstract class HMSConnection(
    val role: HMSConnectionRole,
    val signal: ISignal
) {
    /**
     * Supplied by the subclass; every call here delegates to it.
     */
    abstract val nativeConnection: PeerConnection

    /**
     * Remote candidates that came before the remote description, to be added once it is set.
     */
    val candidates = mutableListOf<IceCandidate>()

    /**
     * Set only by a successful setRemoteDescription and never cleared, so it stays true after a
     * later failed set.
     */
    private var isRemoteDescriptionSet = false

    val iceConnectionState: PeerConnection.IceConnectionState
        get() = nativeConnection.iceConnectionState()

    val senders: List<RtpSender>
        get() = nativeConnection.senders

    /**
     * Puts the role into every error these methods throw.
     */
    private val action
        get() = if (role == HMSConnectionRole.PUBLISH) ErrorFactory.Action.PUBLISH else ErrorFactory.Action.SUBSCRIBE

    /**
     * The shared SdpObserver type also has set callbacks, which do nothing here; only the create
     * callbacks resume. A null error text becomes an empty string.
     */
    suspend fun createOffer(constraints: MediaConstraints): SessionDescription =
        suspendCancellableCoroutine { cont ->
            nativeConnection.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) = cont.resume(sdp)
                override fun onCreateFailure(error: String?) =
                    cont.resumeWithException(ErrorFactory.WebrtcErrors.CreateOfferFailed(action, error.orEmpty()))
                override fun onSetSuccess() = Unit
                override fun onSetFailure(error: String?) = Unit
            }, constraints)
        }

    suspend fun createAnswer(constraints: MediaConstraints): SessionDescription =
        suspendCancellableCoroutine { cont ->
            nativeConnection.createAnswer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) = cont.resume(sdp)
                override fun onCreateFailure(error: String?) =
                    cont.resumeWithException(ErrorFactory.WebrtcErrors.CreateAnswerFailed(action, error.orEmpty()))
                override fun onSetSuccess() = Unit
                override fun onSetFailure(error: String?) = Unit
            }, constraints)
        }

    /**
     * The reverse of createOffer: only the set callbacks resume the caller.
     */
    suspend fun setLocalDescription(sdp: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont ->
            nativeConnection.setLocalDescription(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) = Unit
                override fun onCreateFailure(error: String?) = Unit
                override fun onSetSuccess() = cont.resume(Unit)
                override fun onSetFailure(error: String?) =
                    cont.resumeWithException(ErrorFactory.WebrtcErrors.SetLocalDescriptionFailed(action, error.orEmpty()))
            }, sdp)
        }

    suspend fun setRemoteDescription(sdp: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont ->
            nativeConnection.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) = Unit
                override fun onCreateFailure(error: String?) = Unit
                override fun onSetSuccess() {
                    // Set before resuming, so a candidate handled right after the caller resumes
                    // goes straight to the native connection.
                    isRemoteDescriptionSet = true
                    cont.resume(Unit)
                }
                override fun onSetFailure(error: String?) =
                    cont.resumeWithException(ErrorFactory.WebrtcErrors.SetRemoteDescriptionFailed(action, error.orEmpty()))
            }, sdp)
        }

    /**
     * Adds a remote candidate, or keeps it in [candidates] while there is no remote description.
     */
    fun addIceCandidate(candidate: IceCandidate) {
        // Candidates queue in arrival order; nothing in this method adds them to the native
        // connection later.
        if (!isRemoteDescriptionSet) {
            candidates.add(candidate)
            return
        }
        // A rejected candidate is only logged, and the caller is not told.
        if (!nativeConnection.addIceCandidate(candidate)) {
            HMSLogger.w(TAG, "[role=$role] addIceCandidate: rejected $candidate")
        }
    }

    /**
     * The stats callback has no failure path, so this resumes once with whatever report arrives.
     */
    suspend fun getStats(): RTCStatsReport = suspendCancellableCoroutine { cont ->
        nativeConnection.getStats { report -> cont.resume(report) }
    }

    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        nativeConnection.addTransceiver(track, init)

    fun removeTrack(sender: RtpSender): Boolean = nativeConnection.removeTrack(sender)

    /**
     * Open so a subclass can release its own resources around closing the native connection.
     */
    open suspend fun close() {
        HMSLogger.d(TAG, "[role=$role] close")
        nativeConnection.close()
    }

    companion object {
        private const val TAG = "HMSConnection"
    }
}
