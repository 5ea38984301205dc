/*
 * Wraps a local WebRTC video track fed by a capturer and forwards camera, settings and mute
 * changes to that capturer. Construction adds the track to its local stream, starts capturing, and
 * mutes at once if the settings request a muted start. A settings change rewrites the sender's
 * encodings, when a transceiver is set, before passing the settings to the capturer. Mute and
 * description changes are reported through the signal, if set. Camera calls cast the capturer to
 * HMSVideoCapturer, so they throw ClassCastException for other capturers.
 */
package live.hms.video.media.tracks

import kotlinx.coroutines.launch
import live.hms.video.error.ErrorFactory
import live.hms.video.media.capturers.HMSCapturer
import live.hms.video.media.capturers.HMSVideoCapturer
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.streams.HMSLocalStream
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSUtils
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

class HMSLocalVideoTrack internal constructor(
    override val stream: HMSLocalStream,
    nativeTrack: VideoTrack,
    settings: HMSVideoTrackSettings,
    private val capturer: HMSCapturer,
    source: String
) : HMSVideoTrack(stream, nativeTrack, source), HMSLocalTrack {

    internal var signal: ISignal? = null
    internal var transceiver: RtpTransceiver? = null
    var settings: HMSVideoTrackSettings = settings
        private set
    internal var sendLocalUpdate: ((HMSLocalTrack) -> Unit)? = null


    init {
        stream.tracks.add(this)
        capturer.start()
        if (settings.initialState == HMSTrackSettings.InitState.MUTED) {
            setMute(true)
        }
    }

    /**
     * The switch runs asynchronously in HMSCoroutineScope, and the result reaches onAction, not
     * the caller.
     */
    fun switchCamera(onAction: HMSActionResultListener? = null) =
        HMSCoroutineScope.launch { (capturer as HMSVideoCapturer).switchCamera(onAction) }

    fun switchCamera(face: HMSVideoTrackSettings.CameraFacing, onAction: HMSActionResultListener? = null) =
        HMSCoroutineScope.launch {
            (capturer as HMSVideoCapturer).switchCamera(
                face,
                onAction
            )
        }

    fun switchCamera(deviceId: String, onAction: HMSActionResultListener?) =
        HMSCoroutineScope.launch {
            (capturer as HMSVideoCapturer).switchCamera(
                deviceId, null,
                onAction
            )
        }

    suspend fun setSettings(newSettings: HMSVideoTrackSettings) {
        // The codec cannot change after the track exists; a different codec throws before any
        // state is touched.
        if (this.settings.codec != newSettings.codec) throw ErrorFactory.TracksErrors.CodecChangeNotPermitted(
            ErrorFactory.Action.TRACK,
            "Cannot change from ${this.settings.codec} to ${newSettings.codec} for $this"
        )

        // Encodings are rebuilt only when a transceiver is attached and the bitrate, frame rate or
        // a simulcast layer list differs; otherwise only the capturer receives the new settings.
        if (transceiver != null && (newSettings.maxBitRate != this.settings.maxBitRate || newSettings.maxFrameRate != this.settings.maxFrameRate || newSettings.videoSimulcastLayersParams != this.settings.videoSimulcastLayersParams || newSettings.screenShareSimulcastLayersParams != this.settings.screenShareSimulcastLayersParams)) {
            val params = transceiver!!.sender.parameters
            params.encodings.clear()
            params.encodings.addAll(HMSUtils.getVideoEncodingParameter(newSettings))
            transceiver!!.sender.parameters = params
        }

        (capturer as HMSVideoCapturer).setSettings(newSettings)
        // This is stored last, so if the codec check or the capturer call throws, settings keeps
        // its old value.
        this.settings = newSettings
    }

    override fun setDescription(value: String) {
        description = value
        signal?.trackUpdate(listOf(HMSNotifications.Track.from(this)))
    }

    override fun setMute(value: Boolean) {
        // Setting the current state again does nothing, so the signal and capturer get no
        // duplicate updates.
        if (this.isMute == value) {
            return
        }
        // isMute changes at once, while enabling, signalling and capturer changes happen later in
        // the coroutine.
        isMute = value
        HMSCoroutineScope.launch {
            setEnabled(!value)
            signal?.trackUpdate(listOf(HMSNotifications.Track.from(this@HMSLocalVideoTrack)))
            // Waits 100 ms after signalling before stopping or restarting the capturer.
            Thread.sleep(100)
            if (value) {
                capturer.stop()
            } else {
                capturer.start()
            }
            sendLocalUpdate?.invoke(this@HMSLocalVideoTrack)
        }
    }

    /**
     * Stops frames without changing isMute or sending any update.
     */
    internal fun stopCapturing() {
        capturer.stop()
    }

    /**
     * Return the surface texture for drawing
     * @throws [ClassCastException]
     */
    fun getTextureHelper() = (capturer as HMSVideoCapturer).getSurfaceTexture()

    fun getInputResolutionAndFps() = (capturer as HMSVideoCapturer).getInputResolution()

    fun changeInputFps(fps: Int) {
        (capturer as HMSVideoCapturer).changeInputFps(fps)
    }

    override fun toString(): String {
        return "HMSLocalVideoTrack{" +
                "trackId=" + trackId +
                ", isEnabled=" + isEnabled +
                ", settings=" + settings +
                ", capturer=" + capturer +
                '}'
    }
}
