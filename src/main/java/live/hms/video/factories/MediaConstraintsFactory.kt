/*
 * Builds new MediaConstraints on each call, so a caller can add to them without affecting other
 * uses.
 */
package live.hms.video.factories

import org.webrtc.MediaConstraints

/**
 * The constraints of the SDK's offers, answers and local audio.
 */
internal object MediaConstraintsFactory {

    /**
     * The publish connection only sends.
     */
    fun makePublishOfferConstraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
    }

    /**
     * Adds to a newly built publish set, so the plain publish constraints never carry IceRestart.
     */
    fun makeIceRestartPublishOfferConstraints() = makePublishOfferConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
    }

    fun makeSubscribeAnswerConstraints() = MediaConstraints()

    /**
     * Asks WebRTC's audio processing for echo cancellation, automatic gain control, noise
     * suppression and a highpass filter, all as mandatory constraints.
     */
    fun makeLocalAudioTrackConstraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
    }
}
