package live.hms.video.media.streams

import android.app.Notification
import android.content.Context
import android.content.Intent
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.factories.MediaConstraintsFactory
import live.hms.video.media.capturers.HMSAudioCapturer
import live.hms.video.media.capturers.HMSCapturer
import live.hms.video.media.capturers.HMSScreenCapturer
import live.hms.video.media.capturers.HMSVideoCapturer
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.plugin.video.HMSVideoPluginsManager
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.IdHelper
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.voiceengine.WebRtcAudioUtils

/**
 * Process-wide holder for the last created video source and a single lazily created plugin
 * manager, shared by every caller.
 */
object HMSStreamFactory {

    private const val TAG = "HMSStreamHelper"
    /**
     * Overwritten by every makeLocalVideoTrack call, so capturers and the plugin manager bind to
     * the most recent source. makeLocalVideoCapturer and addPlugin throw if no video track was
     * made first, because lateinit is then unset.
     */
    private lateinit var videoSource: VideoSource
    private var pluginsManager: HMSVideoPluginsManager? = null

    /**
     * Creates an [AudioTrack] with the specified [peerConnectionFactory].
     *
     * @param peerConnectionFactory the factory to create the audio track from
     * @return the created [AudioTrack] instance
     */
    fun makeLocalAudioTrack(
        peerConnectionFactory: PeerConnectionFactory,
        settings: HMSAudioTrackSettings
    ): AudioTrack {
        // These process-wide flags select WebRTC's software echo cancelling, gain control and
        // noise suppression for all audio made afterwards.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true)
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true)
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true)

        val audioSource: AudioSource =
            peerConnectionFactory.createAudioSource(MediaConstraintsFactory.makeLocalAudioTrackConstraints())
        val id = IdHelper.makeAudioMediaStreamTrackId()

        return peerConnectionFactory.createAudioTrack(id, audioSource).apply {
            // The setting's volume is converted to Double because setVolume takes a Double.
            setVolume(settings.volume.toDouble())
        }.also {
            HMSLogger.d(TAG, "Initialized local AudioTrack with id=$id")
        }
    }

    /**
     * Creates a [VideoTrack] with the specified [peerConnectionFactory].
     *
     * @param peerConnectionFactory the factory to create the video track from
     * @return the created [VideoTrack] instance
     */
    fun makeLocalVideoTrack(
        peerConnectionFactory: PeerConnectionFactory,
        isScreenShare: Boolean = false
    ): VideoTrack {
        // This replaces the shared source, so a capturer created before this call still feeds the
        // earlier source.
        videoSource = peerConnectionFactory.createVideoSource(isScreenShare)
        val id = IdHelper.makeVideoMediaStreamTrackId()
        return peerConnectionFactory.createVideoTrack(id, videoSource).also {
            HMSLogger.d(TAG, "Initialized local VideoTrack with id=$id")
        }
    }

    /**
     * Creates the video capturer with the specified [context] and [settings].
     *
     * @param context the context to initialize capturer
     * @param settings to configure camera for the video
     * @param analyticsEventsService from HMSSdk to add analytics events
     * @return the configured instance of [HMSVideoCapturer]
     */
    fun makeLocalVideoCapturer(
        context: Context,
        settings: HMSVideoTrackSettings, analyticsEventsService: AnalyticsEventsService
    ): HMSVideoCapturer = HMSVideoCapturer(context, videoSource, settings, analyticsEventsService)

    /**
     * Creates the screen share capturer with the specified parameters.
     *
     * @param context the context to initialize capturer
     * @param peerConnectionFactory the factory to configure Capturer with
     * @param mediaProjectionPermissionResultData the Intent for [MediaProjection]
     * @param hmsVideoTrackSettings to configure properties of Video stream
     * @param screenShareNotification which runs in foreground service to show in notification shade
     * @param endScreenShare triggered when user presses action button in notification
     * @return the configured instance of [HMSCapturer]
     */
    fun makeScreenShareCapturer(
        context: Context,
        peerConnectionFactory: PeerConnectionFactory,
        mediaProjectionPermissionResultData: Intent?,
        hmsVideoTrackSettings: HMSVideoTrackSettings,
        screenShareNotification: Notification?,
        endScreenShare: () -> Unit
    ): HMSCapturer {
        // Screen share can start without a prior video track, so a non-screencast source is
        // created only if none exists. An existing source is reused as is.
        if (!::videoSource.isInitialized) {
            videoSource = peerConnectionFactory.createVideoSource(false)
        }
        return HMSScreenCapturer(
            context, videoSource,
            mediaProjectionPermissionResultData, hmsVideoTrackSettings,
            screenShareNotification, endScreenShare
        )
    }

    /**
     * Creates the audio share capturer with the specified parameters.
     *
     * @param context the context to initialize capturer
     * @param audioMixingMode the enum to set AudioFormat as voice or media
     * @param audioShareNotification which runs in foreground service to show in notification shade
     * @param endAudioShare triggered when user presses action button in notification
     * @return the configured instance of [HMSCapturer]
     */
    fun makeAudioShareCapturer(
        context: Context,
        peerConnectionFactory: HMSPeerConnectionFactory,
        audioMixingMode: AudioMixingMode,
        mediaProjectionPermissionResultData: Intent?,
        audioShareNotification: Notification?,
        endAudioShare: () -> Unit
    ): HMSCapturer {
        return HMSAudioCapturer(
            context, peerConnectionFactory, audioMixingMode,
            mediaProjectionPermissionResultData, audioShareNotification, endAudioShare
        )
    }

    fun addPlugin(
        plugin: HMSVideoPlugin,
        resultListener: HMSActionResultListener,
        inputFrameRate: Int,
        pluginFrameRate: Int,
        analyticsEventsService: AnalyticsEventsService
    ) {
        // The manager is built once, on the video source current at that moment. inputFrameRate
        // and analyticsEventsService from later calls are ignored until clean resets it.
        if (pluginsManager == null) {
            HMSLogger.i("HMSVideoPluginsManager", "initializing plugin manager")
            pluginsManager = HMSVideoPluginsManager(videoSource, analyticsEventsService)
            // take input frame rate from here
            pluginsManager!!.setInputFps(inputFrameRate)
        }
        try {
            // Plugin errors are logged and then rethrown unchanged to the caller.
            pluginsManager?.addPlugin(plugin, resultListener, pluginFrameRate)
        } catch (err: HMSException) {
            HMSLogger.i("HMSVideoPluginsManager", " Adding plugin ${plugin} getting error:$err")
            throw err
        }
    }

    fun removePlugin(plugin: HMSVideoPlugin) {
        try {
            // Does nothing while no manager exists.
            pluginsManager?.removePlugin(plugin)
        } catch (err: HMSException) {
            HMSLogger.i("HMSVideoPluginsManager", " Removing plugin ${plugin} getting error: $err")
            throw err
        }
    }

    /**
     * Null means no plugin has been added since the last clean.
     */
    fun getPlugins(): ArrayList<HMSVideoPlugin>? {
        try {
            return pluginsManager?.plugins
        } catch (err: HMSException) {
            HMSLogger.i("HMSVideoPluginsManager", " List of plugins call giving error: $err")
            throw err

        }
    }

    /**
     * Dropping the manager makes the next addPlugin build a fresh one on the current video source.
     * The video source itself is kept.
     */
    fun clean(){
        pluginsManager?.clean()
        pluginsManager = null
    }
}
