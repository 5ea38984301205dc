package live.hms.video.utils

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

internal object MicrophoneUtils {

    /**
     * 44100 Hz is the one rate every Android device must support for recording.
     */
    private const val SAMPLE_RATE = 44100

    /**
     * Whether the microphone can be recorded from now: a short recording is started and stopped;
     * it fails when the permission is missing or another app holds the microphone.
     */
    fun isMicrophoneAccessAvailable(context: Context): Boolean {
        // On an unsupported format this is a negative error code; the constructor then throws and
        // the catch below returns false.
        val bufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val audioRecord = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize
            )
        } catch (e: Exception) {
            HMSLogger.w("MicrophoneUtils", "Cannot create an AudioRecord", e)
            return false
        }
        return try {
            // A record that failed to initialize is never started.
            audioRecord.state == AudioRecord.STATE_INITIALIZED && run {
                audioRecord.startRecording()
                // startRecording can return without recording when another app holds the
                // microphone; the state shows it.
                val recording = audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING
                audioRecord.stop()
                recording
            }
        } catch (e: Exception) {
            HMSLogger.w("MicrophoneUtils", "Cannot record from the microphone", e)
            false
        } finally {
            // Released on every path, or the microphone would stay held.
            audioRecord.release()
        }
    }
}
