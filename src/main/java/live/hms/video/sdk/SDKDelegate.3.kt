package live.hms.video.sdk

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.error.HMSException
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.managers.ActiveSpeakerManager
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.PerformanceMeasurement
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSUtils

class SDKDelegate(
    internal val store: SDKStore,
    
) {

    var hmsUpdateListener: HMSUpdateListener? = null

    var hmsPreviewListener: HMSPreviewListener? = null

    internal val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator

    internal val activeSpeakerManager: ActiveSpeakerManager

    internal val statsFlow: SharedFlow<StatsBundle>

    internal val performanceMeasurement: PerformanceMeasurement by performanceMeasurementDelegate

    /**
     * Null means no video track has been unpublished for a simulcast policy change.
     */
    private var isLastLocalVideoTrackMuted: Boolean? = null

    var hasJoined = false

    /**
     * Set to true once a policy change has been handled.
     */
    var isOnPolicyChangeHandled = false


    /**
     * Whether current peer is sharing screen
     */
    var isScreenShared = false

    /**
     * Whether current peer is sharing audio
     */
    var isAudioShared = false

    /**
     * Whether to switch subscribe degradation on SDK level.
     */
    var sssd = false

    /**
     * True while the first join is waiting for the policy; once the policy arrives
     * the join is sent over the transport and this is set back to false.
     */
    var waitingForPolicyToJoin = false

    internal val transportLayer by transportLayerDelegate

    internal val hmsAudioManager by hmsAudioManagerDelegate

    var audioObserver: HMSAudioListener?
        get() = activeSpeakerManager.audioObserver
        set(audioObserver) {
            activeSpeakerManager.audioObserver = audioObserver
        }

    private val muteOnPhoneCalManager by muteOnPhoneCalManagerDelegate

    private fun checkIfLocalVideoTrackRequiresUnPublish(params: HMSNotifications.PolicyChange): Boolean{
        var shouldUnPublishVideoTrack = false
        // With no previous roles there is no old layout to compare against, so no unpublish is
        // required.
        if(store.rolesMap.isNotEmpty()) {
            val previousRole = store.getRole()
            val newRole = params.rolesMap[params.roleName]
            shouldUnPublishVideoTrack = HMSUtils.didSimulcastLayerChangeHappen(previousRole, newRole)
        }
        return shouldUnPublishVideoTrack
    }

    private fun fireUpdates(updates: List<SDKUpdate>) {
        updates.forEach {
            when (it) {
                is SDKUpdate.Track -> {
                    if (it.type == HMSTrackUpdate.TRACK_REMOVED) {
                        // Degradation analytics stop tracking a removed track before the listener
                        // is told, so stats are not generated for it afterwards.
                        subscribeDegradationAnalyticsGenerator.trackRemoved(it.track.trackId)
                    }
                    hmsUpdateListener?.onTrackUpdate(it.type, it.track, it.peer)
                }
                is SDKUpdate.Peer -> hmsUpdateListener?.onPeerUpdate(it.type, it.peer)
                                     ?: hmsPreviewListener?.onPeerUpdate(it.type, it.peer)
                is SDKUpdate.Broadcast -> hmsUpdateListener?.onMessageReceived(it.message)
                is SDKUpdate.Room -> store.get_room()?.let { room ->
                    hmsUpdateListener?.onRoomUpdate(it.type, room)
                            ?: hmsPreviewListener?.onRoomUpdate(it.type, room)
                }
                is SDKUpdate.HMSRoleChangeRequest -> hmsUpdateListener?.onRoleChangeRequest(
                    HMSRoleChangeRequest(
                        it.requestedBy, it.suggestedRole, it.token
                    )
                )
                is SDKUpdate.HMSPeerRemoved -> {
                    hmsUpdateListener?.onRemovedFromRoom(
                        HMSRemovedFromRoom(
                            it.reason, it.removedBy, it.roomWasEnded
                        )
                    )
                    // Leaving is launched separately so the listener hears onRemovedFromRoom first
                    // and the removal loop is not blocked by the leave call.
                    HMSCoroutineScope.launch {
                        leave(false)
                    }
                }
                is SDKUpdate.HMSTrackStateUpdate -> {
                    hmsUpdateListener?.onChangeTrackStateRequest(
                        HMSChangeTrackStateRequest(it.track, it.requestedBy, it.mute)
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Applies the new policy to the local peer, completes a pending join and
     * dispatches the given updates to the listeners.
     */
    fun onPolicyChangeHandled(
        updates: List<SDKUpdate>
    ) {
        // All policy work runs on HMSCoroutineScope, so the caller returns before the join, track
        // publishing and listener updates happen.
        HMSCoroutineScope.launch {
            val localPeer = store.getLocalPeer()
            getLocalTracksByRoleAndApplySettings()

            sendPreviewListnerUpdate(localPeer)

            // Only a WebRTC peer needs the audio manager; for any other peer a running manager is
            // stopped.
            if (localPeer?.isWebrtcPeer() == true) {
                startAudioManager()
            } else {
                if (hmsAudioManager.isStarted()) {
                    hmsAudioManager.stop()
                }
            }
            try {
                // The join is sent only for the first policy after a join request, and the flag is
                // cleared only after the transport join returns without throwing.
                if (waitingForPolicyToJoin) {
                    transportLayer.join(
                        hmsConfig.authtoken,
                        store.localPeerId,
                        hmsConfig.userName,
                        hmsConfig.metadata,
                        sssd,
                        shouldJoinAsWebrtcPeer(),
                        hmsConfig.initEndpoint,
                        store.featureFlags?.isFeatureEnabled(Features.SIMULCAST) ?: false
                    )
                    waitingForPolicyToJoin = false
                    onJoinSuccess()
                }
                // Updates are fired after any pending join, so listeners see them only once the
                // join has been attempted.
                fireUpdates(updates)

                // once joined, unpublish tracks if needed and publish the local tracks again
                if (hasJoined && localPeer != null) {
                    unPublishTracksIfNeeded(localPeer)
                    publishLocalTracks(localPeer)
                }
                // This stays false when the join throws, because the exception skips straight to
                // the error handler.
                isOnPolicyChangeHandled = true
            } catch (error: HMSException) {
                onJoinError(error)
            }
        }
    }



    suspend fun unPublishVideoTrackOnlyIfSimulcastPolicy(videoTrackUnpublishRequired: Boolean) {
        val localPeer = store.getLocalPeer()

        // Nothing happens unless there is a local video track and the caller asked for the
        // unpublish.
        if (localPeer?.videoTrack != null && videoTrackUnpublishRequired) {

            // remember the video track's mute state before it is unpublished
            isLastLocalVideoTrackMuted = localPeer.videoTrack?.isMute()
            unPublishTracksIfNeeded(localPeer, true)
        }
    }
}
