/*
 * Sets up WebRTC on each initialize call: the global library, an audio device module, and a
 * factory with the SDK's codecs. The module's buffer callback passes every microphone buffer
 * through mixPlayback. startAudioMixing installs a playback-capture recorder for mixPlayback to
 * read, and stopAudioMixing releases it. Both mixing fields are volatile, so the callback sees
 * changes made on other threads.
 */
package live.hms.video.factories

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Build
import androidx.annotation.RequiresApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.SharedEglContext
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Owns the WebRTC PeerConnectionFactory: its video codecs, its audio device module and the
 * mixing of other apps' audio (audio share) into the microphone's.
 */
class HMSPeerConnectionFactory(
    private val context: Context,
    private val analyticsEventsService: AnalyticsEventsService
) {
    /**
     * Made by [initialize].
     */
    lateinit var factory: PeerConnectionFactory
        /**
         * Only initialize assigns it; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        private set

    @Volatile
    private var audioMixingMode = AudioMixingMode.TALK_AND_MUSIC

    // Records other apps' playback while audio share runs
    @Volatile
    private var playbackRecord: AudioRecord? = null

    /**
     * Must run before factory is read. Each call builds a new module and factory and queues one
     * echo-cancellation analytics event.
     */
    fun initialize(hmsTrackSettings: HMSTrackSettings, isSimulcastEnabled: Boolean) {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )

        // Hardware echo cancellation is on unless the audio settings explicitly turn it off;
        // absent settings mean on.
        val useHardwareAcousticEchoCanceler =
            hmsTrackSettings.audioSettings?.useHardwareAcousticEchoCanceler ?: true
        val audioDeviceModule = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler)
            .setAudioRecordStateCallback(HMSAudioRecordStateCallback())
            .setAudioBufferCallback(::mixPlayback)
            .createAudioDeviceModule()
        analyticsEventsService.queue(
            AnalyticsEventFactory.audioEchoCancellation(useHardwareAcousticEchoCanceler)
        ).flush()

        val eglContext = SharedEglContext.context
        factory = PeerConnectionFactory.builder()
            // Simulcast layers are sent in the constrained baseline profile, which every
            // receiver decodes; a single layer may use the high profile.
            .setVideoEncoderFactory(HMSVideoEncoderFactory(eglContext, true, !isSimulcastEnabled))
            .setVideoDecoderFactory(
                HMSVideoDecoderFactory(
                    eglContext,
                    hmsTrackSettings.videoSettings?.forceSoftwareDecoder ?: false
                )
            )
            .setAudioDeviceModule(audioDeviceModule)
            .createPeerConnectionFactory()
        HMSLogger.d(TAG, "initialize: done [simulcast=$isSimulcastEnabled]")
    }

    /**
     * Takes effect from the next microphone buffer; it does not start or stop the playback
     * capture.
     */
    fun setAudioMixingMode(audioMixingMode: AudioMixingMode) {
        this.audioMixingMode = audioMixingMode
    }

    /**
     * Starts recording what other apps play (media, games), to be mixed into the microphone's
     * audio as the mixing mode says.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun startAudioMixing(mediaProjection: MediaProjection, audioMixingMode: AudioMixingMode) {
        this.audioMixingMode = audioMixingMode
        // Only playback with media, game or unknown usage is captured; other usages, such as voice
        // calls, are left out.
        val captureConfig = AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(MIXING_SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()
        val record = AudioRecord.Builder()
            .setAudioFormat(format)
            .setAudioPlaybackCaptureConfig(captureConfig)
            .build()
        // The old recorder is released only after the new one is recording, so a start that throws
        // leaves the running capture in place.
        record.startRecording()
        playbackRecord?.release()
        playbackRecord = record
        HMSLogger.d(TAG, "startAudioMixing: [mode=$audioMixingMode]")
    }

    fun stopAudioMixing() {
        // The field is cleared before stop and release; a second call finds null and does nothing.
        playbackRecord?.let {
            playbackRecord = null
            it.stop()
            it.release()
            HMSLogger.d(TAG, "stopAudioMixing")
        }
    }

    /**
     * Called with each recorded microphone buffer (16-bit PCM) before it is sent: mixes in the
     * recorded playback when its format matches.
     */
    private fun mixPlayback(
        buffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimestampNs: Long
    ): Long {
        // Each field is read once into a local, so a concurrent stop or mode change cannot swap
        // them partway through a buffer.
        val record = playbackRecord
        val mode = audioMixingMode
        // Without capture, in TALK_ONLY mode, or for any buffer other than 48 kHz mono 16-bit, the
        // microphone audio passes through untouched.
        if (record == null || mode == AudioMixingMode.TALK_ONLY ||
            audioFormat != AudioFormat.ENCODING_PCM_16BIT || channelCount != 1 ||
            sampleRate != MIXING_SAMPLE_RATE
        ) {
            return captureTimestampNs
        }
        // There is one 16-bit sample per two bytes; for example, 960 bytes give 480 samples.
        val playback = ShortArray(bytesRead / 2)
        // The read is non-blocking, so a buffer never waits on the capture; a negative error code
        // becomes 0, which mixes in silence.
        val read = record.read(playback, 0, playback.size, AudioRecord.READ_NON_BLOCKING).coerceAtLeast(0)
        // duplicate leaves the caller's buffer position alone while writing the same bytes in
        // place as little-endian shorts.
        val samples = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        for (i in 0 until playback.size) {
            val music = if (i < read) playback[i].toInt() else 0
            // MUSIC_ONLY replaces the voice with the playback, and the other modes sum the two.
            val mixed = when (mode) {
                AudioMixingMode.MUSIC_ONLY -> music
                else -> samples.get(i) + music
            }
            // Clamping keeps overflow from wrapping: 30000 + 10000 is written as 32767 rather than
            // as a negative value.
            samples.put(i, mixed.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }
        return captureTimestampNs
    }

    companion object {
        private const val TAG = "HMSPeerConnectionFactory"
        /**
         * Mixing happens only at this rate, and the capture is built at it too.
         */
        private const val MIXING_SAMPLE_RATE = 48_000
    }
}
