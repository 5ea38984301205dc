package live.hms.video.sdk

import android.content.Context
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoResolution
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.MicrophoneUtils

internal class SDKDelegate {

    private val applicationContext: Context
    private val hmsTrackSettings: HMSTrackSettings
    internal val store: SDKStore
    internal var isLastLocalVideoTrackMuted : Boolean? = null
    internal var hmsUpdateListener: HMSUpdateListener? = null
    internal var hmsPreviewListener: HMSPreviewListener? = null

    /**
     * Creates the local audio and video tracks the role may publish and that the local peer
     * does not have yet, and adds them to the store.
     */
    private suspend fun initLocalTracks(role: HMSRole?) {
        val localPeer = store.getLocalPeer() ?: run {
            HMSLogger.e("SDKDelegate", "initLocalTracks() :: Local Peer is null")
            return
        }

        //Set Local Audio Tracks
        val isAudioTrackNeeded = role?.publishParams?.allowed?.contains("audio") ?: false

        // Nothing happens when the role does not allow "audio" or the peer already has an audio
        // track, so calling this again never replaces an existing track. A null role or null
        // publish params counts as not allowed.
        if (isAudioTrackNeeded && localPeer.audioTrack == null) {
            try {
                performanceMeasurement.start(EVENT_TYPE.LOCAL_AUDIO_TRACK)
                val isMicAccessible =
                    MicrophoneUtils.isMicrophoneAccessAvailable(applicationContext)
                HMSLogger.d("SDKDelegate", "Mic access available?: $isMicAccessible")
                // The measurement is ended on this path too, so each start is paired with an end
                // whether or not the track is created.
                if (!isMicAccessible) {
                    // Measurement considered as fail for audio track is not created successfully
                    performanceMeasurement.end(EVENT_TYPE.LOCAL_AUDIO_TRACK)
                    val ex = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                        ErrorFactory.Action.TRACK,
                        "microphone",
                        "Microphone was not available",
                        false,
                    )
                    // The peer gets no audio track when the microphone can't be reached. The
                    // publish failure is flushed to analytics right away, before listeners are
                    // told.
                    localPeer.audioTrack = null
                    transportLayer.analyticsEventsService
                        .queue(AnalyticsEventFactory.publishFail(ex))
                        .flush()
                    sendErrorCallback(ex)
                } else {
                    localPeer.audioTrack =
                        transportLayer.getLocalTrackByType(
                            applicationContext,
                            hmsTrackSettings,
                            HMSTrackType.AUDIO,
                        ) as HMSLocalAudioTrack
                    performanceMeasurement.end(EVENT_TYPE.LOCAL_AUDIO_TRACK)
                }
            } catch (ex: HMSException) {
                // Measurement considered as fail for audio track is not created successfully
                performanceMeasurement.end(EVENT_TYPE.LOCAL_AUDIO_TRACK)
                HMSLogger.e("SDKDelegate", "Error in creating local audio track :: $ex")
                localPeer.audioTrack = null
                sendErrorCallback(ex)
            }
            // Only a track that was actually created is added to the store. After a failure the
            // field was set back to null, so the store gets nothing.
            localPeer.audioTrack?.let { store.add(it) }
        }
        val isVideoTrackNeeded = role?.publishParams?.allowed?.contains("video") ?: false

        if (isVideoTrackNeeded && localPeer.videoTrack == null) {
            //Set Local video Track
            try {
                performanceMeasurement.start(EVENT_TYPE.LOCAL_VIDEO_TRACK)
                val hmsLocalVideoTrack = transportLayer.getLocalTrackByType(
                    applicationContext,
                    hmsTrackSettings,
                    HMSTrackType.VIDEO
                ) as HMSLocalVideoTrack

                // A null value leaves the new track's mute state as created. Otherwise the last
                // recorded mute state is applied before the track is stored on the peer.
                isLastLocalVideoTrackMuted?.let {
                    hmsLocalVideoTrack.setMute(it)
                }
                localPeer.videoTrack = hmsLocalVideoTrack
                performanceMeasurement.end(EVENT_TYPE.LOCAL_VIDEO_TRACK)
            } catch (ex: HMSException) {
                // Measurement considered as fail for video track is not created successfully
                performanceMeasurement.end(EVENT_TYPE.LOCAL_VIDEO_TRACK)
                HMSLogger.e("SDKDelegate", "Error in creating local video track :: $ex")
                localPeer.videoTrack = null
                sendErrorCallback(ex)
            }
            // Same rule as for audio: the store only receives a video track that was created
            // without an exception.
            localPeer.videoTrack?.let { store.add(it) }
        }
    }

    /**
     * Both listeners get the same exception. Preview is notified before update, and a listener
     * that is null is skipped.
     */
    fun sendErrorCallback(ex: HMSException) {
        hmsPreviewListener?.onError(ex)
        hmsUpdateListener?.onError(ex)
    }

    private fun isFetchingLocalTracksNeeded(localPeer: HMSLocalPeer?): Boolean {
        val role = store.getRole()

        val isVideoAllowed = role?.publishParams?.allowed?.contains("video") ?: false

        // A missing video track is enough to return true. A missing audio track only counts when
        // the role allows "audio". A null peer with any allowed type returns true.
        if (isVideoAllowed && localPeer?.videoTrack == null) {
            return true
        }

        val isAudioAllowed = role?.publishParams?.allowed?.contains("audio") ?: false

        return if (isAudioAllowed) {
            return localPeer?.audioTrack == null
        } else {
            false
        }
    }

    private suspend fun applyRoleSettings(newRole: HMSRole) {

        HMSLogger.d("OnPolicyChangeManager", "applyRoleSettings with role = $newRole")

        val localPeer = store.getLocalPeer()
        // The role is assigned before the null check, which makes no difference only because a
        // null peer has nothing to assign to.
        localPeer?.hmsRole = newRole

        if (localPeer == null) {
            HMSLogger.e("OnPolicyChangeManager", "Local Peer is null")
            return
        }

        //Video Track
        val videoPublishParams = newRole.publishParams?.video

        // Video and audio are handled on their own: missing params or a missing track for one kind
        // is logged and skipped, and the other kind is still updated.
        if (videoPublishParams == null) {
            HMSLogger.e("OnPolicyChangeManager", "Publish Params or Video params is null")
        } else {
            val videoTrack = localPeer.videoTrack

            if (videoTrack == null) {
                HMSLogger.e("OnPolicyChangeManager", "Video Track of Local Peer is null")
            } else {
                // The builder starts from the track's current settings, so fields other than
                // bitrate, frame rate, resolution and simulcast keep their values. Simulcast is
                // off when feature flags are missing or SIMULCAST is not enabled.
                val newHMSVideoTrackSettings = videoTrack.settings.builder()
                    .maxBitrate(videoPublishParams.bitRate)
                    .maxFrameRate(videoPublishParams.frameRate)
                    .resolution(
                        HMSVideoResolution(
                            videoPublishParams.width,
                            videoPublishParams.height
                        )
                    )
                    .simulcast(
                        store.getFeatureFlags()?.isFeatureEnabled(Features.SIMULCAST) ?: false,
                        newRole.publishParams?.simulcast?.video,
                        newRole.publishParams?.simulcast?.screen
                    )
                    .build()

                videoTrack.setSettings(newHMSVideoTrackSettings)
            }
        }

        //Audio Track
        val audioPublishParams = newRole.publishParams?.audio

        if (audioPublishParams == null) {
            HMSLogger.e("OnPolicyChangeManager", "Publish Params or Audio params is null")
        } else {
            val audioTrack = localPeer.audioTrack

            if (audioTrack == null) {
                HMSLogger.e("OnPolicyChangeManager", "Audio Track of Local Peer is null")
            } else {
                // Only the max bitrate is taken from the role. All other audio settings keep their
                // current values.
                val newHMSAudioTrackSettings = audioTrack.settings.builder()
                    .maxBitrate(audioPublishParams.bitRate)
                    .build()

                audioTrack.setSettings(newHMSAudioTrackSettings)
            }
        }
    }

    companion object {
    }
}
