package live.hms.video.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.stopAudioShareSuspend
import live.hms.video.utils.stopScreenShareSuspend
import kotlin.coroutines.CoroutineContext

/**
 * Main Listener to which gives out subsequent [HMSUpdateListener.onAdd] and [HMSUpdateListener.onRemove].
 */
typealias IDataStoreSubscribeListener = (SDKUpdate) -> Unit


internal const val TAG = "SDKDelegate"

internal class SDKDelegate(private val appContext: Context) : SDKOperations,
    ITransportRequestsListener, CoroutineScope {

    lateinit var store: SDKStore
    private var screenshareStartedListener: ExternalScreenshareListener? = null
    private var rewindCapturing: Boolean = false
    private var rewindCapturingListener: HMSActionResultListener? = null

    private val job : Job = SupervisorJob()
    /**
     * The scope's context comes from the shared HMSCoroutineScope, so the SupervisorJob in job is
     * not part of it.
     */
    override val coroutineContext: CoroutineContext
        get() = HMSCoroutineScope.coroutineContext

    var errorListener: IErrorListener? = null

    var isScreenShared: Boolean = false
    var isAudioShared: Boolean = false
    private var isRewindAudioShared: Boolean = false




    override fun roleChangeRequest(
        forPeer: HMSPeer,
        toRole: HMSRole,
        force: Boolean,
        hmsActionResultListener: HMSActionResultListener
    ) {
        // The call returns at once and the result arrives later through hmsActionResultListener.
        HMSCoroutineScope.launch {
            roleChangeRequestInternal(
                forPeer,
                this@SDKDelegate,
                toRole,
                force,
                hmsActionResultListener
            )
        }
    }

    override fun roleChangeAccept(
        hmsRoleChangeRequest: HMSRoleChangeRequest,
        hmsActionResultListener: HMSActionResultListener
    ) {
        // A request whose suggested role has the same name as the current store role is only
        // logged and never calls the listener, so callers get no callback in that case.
        if (!hmsRoleChangeRequest.suggestedRole.name.equals(store.role?.name)) {
            HMSCoroutineScope.launch {
                try {
                    getTransportLayer().roleChangeAccept(
                        hmsRoleChangeRequest.token,
                        hmsRoleChangeRequest.suggestedRole.name
                    ).also {
                        // An HMSException thrown by the listener's own onSuccess is passed to its
                        // onError instead of reaching the outer catch.
                        try {
                            hmsActionResultListener.onSuccess()
                        } catch (e: HMSException) {
                            hmsActionResultListener.onError(e)
                        }

                    }
                } catch (e: HMSException) {
                    hmsActionResultListener.onError(e)
                }
            }
        } else {
            HMSLogger.e(TAG, "Cannot change Role to exisiting role")
        }
    }



    /**
     * This function is responsible for publishing all the local tracks to transport.
     */
    internal suspend fun publishLocalTracks(hmsLocalPeer: HMSLocalPeer) {
        // Peers that do not join as WebRTC peers publish nothing and fire no track updates.
        if (!shouldJoinAsWebrtcPeer()) {
            return
        }
        val localPeer = hmsLocalPeer
        try {
            // Updates are built from the tracks the transport reports as published, not from every
            // track of the peer.
            val tracksPublished = getTransportLayer().publish(hmsLocalPeer.allTracks)
            tracksPublished.let { t ->
                val updates = mutableListOf<SDKUpdate>()
                t.forEach {
                    updates.add(
                        SDKUpdate.Track(
                            HMSTrackUpdate.TRACK_ADDED,
                            it,
                            localPeer as HMSPeer
                        )
                    )
                }
                fireUpdates(updates)
            }
        } catch (e: HMSException) {
            // Publish failures go to errorListener when one is set, otherwise they are only
            // logged.
            errorListener?.let {
                it.onError(e)
            } ?: HMSLogger.e(TAG, "onPeerListNotificationHandled() :: Local Peer is null")
        }
    }

    private suspend fun publishScreenShareTrack(
        screenShareTrack: HMSTrack,
        resultListener: HMSActionResultListener
    ) {
        try {
            getTransportLayer().let { transport ->
                transport.publishScreenshare(screenShareTrack)
                // onSuccess is called before isScreenShared is set and before the track is added
                // to the local peer, so the listener sees the old state.
                resultListener.onSuccess()
                isScreenShared = true
                // When there is no local peer in the store, the share still counts as started but
                // no TRACK_ADDED update is fired.
                store.localPeer?.let {

                    localPeer->
                    localPeer.auxiliaryTracks.add(screenShareTrack)
                    val updates =
                        arrayListOf(
                            SDKUpdate.Track(
                                HMSTrackUpdate.TRACK_ADDED, screenShareTrack, localPeer as HMSPeer
                            )
                        )
                    fireUpdates(updates)

                }


            }
        } catch (e: HMSException) {
            // A failed publish leaves isScreenShared unchanged and the track is not added to
            // auxiliaryTracks.
            resultListener.onError(e)
        }
    }



    internal suspend fun tearDownSDKDelegate() {
        withContext(HMSCoroutineScope.coroutineContext) {
            // Teardown runs on the main thread, entered from inside the SDK scope's context, so
            // callers on any dispatcher get the same behaviour.
            withContext(Dispatchers.Main) {
                tearDownOnMain()
            }
        }
    }

    /**
     * Stops any active screen or audio share, ignoring failures, and then leaves the meeting.
     */
    suspend fun leave(notifyServer: Boolean = true) {
        withContext(HMSCoroutineScope.coroutineContext) {
            // Each stop is wrapped in runCatching so a failed screen or audio share stop still
            // lets leaveMeeting run.
            if (isScreenShared) {
                runCatching { stopScreenShareSuspend() }
            }
            if (isAudioShared) {
                runCatching { stopAudioShareSuspend() }
            }
            leaveMeeting(notifyServer)
        }
    }

}
