/*
 * Logs at verbose level, under the peer connection factory tag, each time WebRTC's Java audio
 * device module starts or stops recording.
 */
package live.hms.video.factories

import live.hms.video.utils.HMSLogger
import org.webrtc.audio.JavaAudioDeviceModule.AudioRecordStateCallback

internal class HMSAudioRecordStateCallback : AudioRecordStateCallback {

    override fun onWebRtcAudioRecordStart() {
        HMSLogger.v("HMSPeerConnectionFactory","~~ onWebRtcAudioRecordStart ~~")
    }

    override fun onWebRtcAudioRecordStop() {
        HMSLogger.v("HMSPeerConnectionFactory","~~ onWebRtcAudioRecordStop ~~")
    }
}
