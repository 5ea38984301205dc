package live.hms.video.sdk

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.hms.video.audio.HMSAudioManager
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AgentType
import live.hms.video.media.settings.HMSLogSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.sdk.models.FrameworkInfo
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.services.LogAlarmManager
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSLogger.LogLevel
import live.hms.video.utils.LogUtils

class HMSSDK(
    val hmsSettings: HMSTrackSettings,
    private val hmsAnalyticsEventLevel: HMSAnalyticsEventLevel,
    val hmsWebRtcLogLevel: LogLevel,
    val shouldSkipPIIEvents: Boolean,
    val applicationContext: Context,
    val hmsLogSettings: HMSLogSettings,
    val frameworkInfo: FrameworkInfo
) {

    private val joinLeavePreviewMutex = Mutex()

    /**
     * Overall SDK State
     */
    private val store = SDKStore()

    /**
     * SDK Delegate
     */
    private val delegate = SDKDelegate( applicationContext, hmsSettings, hmsLogSettings, store, hmsAnalyticsEventLevel, frameworkInfo)

    /**
     * These values are written to the HMSLogger globals, so building a second HMSSDK replaces the
     * log levels of any earlier instance.
     */
    init {
        HMSLogger.level = hmsLogSettings.level
        HMSLogger.webRtcLogLevel = hmsWebRtcLogLevel
        initLogStorage()
    }

    private fun initLogStorage(){
        // File logging and the cleanup job are started only when storage is enabled.
        // maxDirSizeInBytes goes to the scheduled work as its limit.
        if(hmsLogSettings.isLogStorageEnabled){
            LogUtils.staticFileWriterStart(applicationContext, frameworkInfo)
            LogAlarmManager().scheduleWork(applicationContext, hmsLogSettings.maxDirSizeInBytes)
        }
    }

    /**
     * Preview is meant to be done before the call. Local Tracks will be available
     *
     * @param config
     * @param listener
     */
    fun preview(config: HMSConfig, listener: HMSPreviewListener){
       HMSCoroutineScope.launch {
           // Preview, join and leave share one mutex, so calls made in quick succession run one
           // after another and never overlap. preview returns at once, and its result arrives only
           // through the listener.
           joinLeavePreviewMutex.withLock {
               delegate.preview(config, listener)
           }
       }
    }

    /**
     * Join a room
     *
     * @param config
     * @param hmsUpdateListener
     */
    fun join(config: HMSConfig, hmsUpdateListener: HMSUpdateListener) {
        // join runs in the same way, on HMSCoroutineScope under the shared mutex. A join issued
        // during a running preview waits until that preview releases the lock.
        HMSCoroutineScope.launch {
            joinLeavePreviewMutex.withLock {
                delegate.join(config, hmsUpdateListener)
            }
        }
    }

    /**
     * Remove self from the room and do proper disconnect cleanups.
     *
     * @param hmsActionResultListener
     */
    fun leave(hmsActionResultListener: HMSActionResultListener? = null) {
        HMSCoroutineScope.launch {
            try {
                // Only delegate.leave runs under the mutex. onSuccess is called after the lock is
                // released, so a waiting preview or join may start before the listener runs.
                joinLeavePreviewMutex.withLock {
                    delegate.leave()
                }
                hmsActionResultListener?.onSuccess()
            } catch (ex: HMSException) {
                // When a listener is given, the exception goes only to onError; with no listener
                // it is rethrown inside the launched coroutine, so it is never delivered to the
                // caller of leave.
                hmsActionResultListener?.onError(ex) ?: throw ex
            }
        }
    }

    /**
     * Returns the current LocalPeer
     *
     * @return
     */
    fun getLocalPeer(): HMSLocalPeer? {
        return store.localPeer
    }

    /**
     * Returns all peers available in the room
     *
     * @return
     */
    fun getPeers():List<HMSPeer>{
        return store.getPeers()
    }
    fun getRemotePeers():List<HMSRemotePeer>{
        return store.getRemotePeers()
    }

    /**
     * The type defaults to "chat". With no target peer or role list, the message is broadcast.
     */
    fun sendBroadcastMessage(message: String, type: String = "chat",
                             hmsMessageResultListener: HMSMessageResultListener) {

        delegate.sendMessage(type, message, hmsMessageResultListener = hmsMessageResultListener)
    }

    fun sendDirectMessage(message: String, type: String = "chat", peerTo: HMSPeer,
                             hmsMessageResultListener: HMSMessageResultListener) {
        // The target peer is passed positionally, so the delegate overload with a peer is
        // selected.
        delegate.sendMessage(type, message, peerTo, hmsMessageResultListener = hmsMessageResultListener)
    }

    fun sendGroupMessage(message: String, type: String = "chat", hmsRolesTo: List<HMSRole>,
                             hmsMessageResultListener: HMSMessageResultListener) {
        // The role list is passed positionally, so the delegate overload with roles is selected.
        delegate.sendMessage(type, message, hmsRolesTo, hmsMessageResultListener = hmsMessageResultListener)
    }

    /**
     * Receive audio updates
     *
     * @param observer subscribe to get audio updates
     */
    fun addAudioObserver(observer: HMSAudioListener){
        // Only one audio observer is held at a time, so adding a second one replaces the first.
        delegate.audioObserver = observer
    }

    /**
     * This clears whichever observer is currently set, so no argument is taken.
     */
    fun removeAudioObserver(){
        delegate.audioObserver = null
    }
    /**
     * Returns all the roles available in the room
     *
     * @return
     */
    fun getRoles(): List<HMSRole>{
        // Roles come from the store's map values, which means their order follows the map's order.
        // The returned list is a separate copy of those values.
        return store.rolesMap.values.toList()
    }

    /**
     * Change the role of the given peer to given role. Try forcing role change for any peer. Needs appropriate permissions to make this call, otherwise will result in failure.
     *
     * @param forPeer       Target [HMSPeer] to add, can be local
     * @param toRole        Target [HMSRole]
     * @param force         Try forcing role change for any peer. Needs appropriate permissions to make this call, otherwise will result in failure.
     * @param hmsActionResultListener    Callback to the method call
     *
     */
    fun changeRole(forPeer: HMSPeer, toRole: HMSRole, force:Boolean,
                    hmsActionResultListener: HMSActionResultListener) {

        delegate.roleChangeRequest(forPeer, toRole, force, hmsActionResultListener)
    }

    fun acceptChangeRole(request:HMSRoleChangeRequest, hmsActionResultListener: HMSActionResultListener) {
        delegate.roleChangeAccept(request, hmsActionResultListener)
    }

    /**
     * Remove a peer from the room. Only users with rights for a specific role are allowed to use this.
     *
     * @param peer                       [HMSRemotePeer] whom to remove from the call
     * @param reason                     Reason for remove
     * @param hmsActionResultListener    Callback to the method call
     */
    fun removePeerRequest(peer:HMSRemotePeer, reason:String, hmsActionResultListener: HMSActionResultListener){
        delegate.removePeer(peer, reason, hmsActionResultListener)
    }

    /**
     * End the room for every one.
     *
     * @param reason                    Reason for ending the room
     * @param lock                      Should lock room
     * @param hmsActionResultListener   Callback to the method called
     */
    fun endRoom(reason: String, lock: Boolean, hmsActionResultListener: HMSActionResultListener){
        delegate.endRoom(reason, lock, hmsActionResultListener)
    }

    /**
     * Sends a API call to the backend to change the state of the given [HMSTrack] to mute/unmute. Success means that the request has been accepted by the back end, but the event might not go through for some time. In order to simulate an immediate mute/unmute by the user wrap this with [HMSAudioTrack.setMute]/[HMSVideoTrack.setMute].
     *
     * @param forRemoteTrack            [HMSTrack] ; can be local user but in that case use [HMSAudioTrack.setMute] or [HMSVideoTrack.setMute] or the event will not go through
     * @param mute                      Mute this track or not
     * @param hmsActionResultListener   Callback to the method call
     */
    fun changeTrackState(forRemoteTrack: HMSTrack, mute:Boolean,
                         hmsActionResultListener: HMSActionResultListener){
        delegate.changeTrackState(forRemoteTrack, mute, hmsActionResultListener)
    }

    /**
     * Sends a API call to the backend to change the state of the given [HMSTrack] to mute/unmute. Success means that the request has been accepted by the back end, but the event might not go through for some time.
     *
     * @param mute                      Mute this track or not
     * @param type                      Track Type [HMSTrackType] , can be null
     * @param source                    Track Source ; can be null
     * @param roles                     List of roles [HMSRole] to mute for, can be null
     * @param hmsActionResultListener   Callback to the method call
     */
    fun changeTrackState(mute:Boolean, type: HMSTrackType?, source: String?, roles: List<HMSRole>?,
                         hmsActionResultListener: HMSActionResultListener){
        // Roles are reduced to their names before they are passed to the delegate. A null list
        // stays null and is not turned into an empty list.
        delegate.changeTrackState(mute, type, source, roles?.map { it.name }, hmsActionResultListener)
    }

    /**
     * Start RTMP/Recording.
     *
     * @param config HMSRecordingConfig
     * @param hmsActionResultListener Callback to the method called
     */
    fun startRtmpOrRecording(config: HMSRecordingConfig, hmsActionResultListener: HMSActionResultListener){
        delegate.startRtmpOrRecording(config, hmsActionResultListener)
    }

    /**
     * Start HLS Streaming
     *
     * @param config HMSHLSConfig
     * @param hmsActionResultListener Callback to the method called
     */
    fun startHLSStreaming(config: HMSHLSConfig? = null,
                          hmsActionResultListener: HMSActionResultListener) {
        delegate.startHLSStreaming(config, hmsActionResultListener)
    }

    /**
     * Stop HLS Streaming
     *
     * @param config HMSHLSConfig
     * @param hmsActionResultListener Callback to the method called
     */
    fun stopHLSStreaming(config: HMSHLSConfig? = null,
                         hmsActionResultListener: HMSActionResultListener) {
        delegate.stopHLSStreaming(config, hmsActionResultListener)
    }

    /**
     * Stop RTMP and Recording of a room.
     *
     * @param hmsActionResultListener Callback to the method called
     */
    fun stopRtmpAndRecording(
        hmsActionResultListener: HMSActionResultListener){
        delegate.stopRtmpAndRecording(hmsActionResultListener)
    }

    /**
     * Get current HMSRoom object
     *
     * @return HMSRoom object
     */
    fun getRoom(): HMSRoom?{
        // This returns the store's room directly and may be null, for example before a join.
        return store._room
    }

    fun startScreenshare(hmsActionResultListener: HMSActionResultListener, mediaProjectionPermissionResultData: Intent?, screenShareNotification: Notification? = null) {
        delegate.startScreenshare(hmsActionResultListener, mediaProjectionPermissionResultData, screenShareNotification)
    }

    /**
     * This reads the delegate's flag on every call and keeps no cached value here.
     */
    fun isScreenShared() : Boolean {
        return delegate.isScreenShared
    }

    fun stopScreenshare(hmsActionResultListener: HMSActionResultListener) {
        delegate.stopScreenshare(hmsActionResultListener)
    }


    @RequiresApi(Build.VERSION_CODES.Q)
    fun startAudioshare(hmsActionResultListener: HMSActionResultListener, mediaProjectionPermissionResultData: Intent?, audioMixingMode: AudioMixingMode = AudioMixingMode.TALK_AND_MUSIC, audioShareNotification: Notification? = null) {
        // This runtime check is still needed despite @RequiresApi, because the annotation is only
        // a lint hint and does not stop a call on an older device. Below Q the listener receives
        // APINotSupported and no error is thrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            delegate.startAudioshare(hmsActionResultListener, mediaProjectionPermissionResultData, audioMixingMode, audioShareNotification)
        } else {
            hmsActionResultListener.onError(
                ErrorFactory.GenericErrors.APINotSupported(
                    description = "Minimum Android version needed to share system audio is 10",
                )
            )
        }
    }

    /**
     * The mode is handed to the delegate, which passes it on to the transport.
     */
    fun setAudioMixingMode(audioMixingMode: AudioMixingMode) {
        delegate.setAudioMixingMode(audioMixingMode)
    }

    fun stopAudioshare(hmsActionResultListener: HMSActionResultListener) {
        delegate.stopAudioshare(hmsActionResultListener)
    }



    /**
     * Add a SDK plugin from the list of plugins available in the SDK.
     * To create a new plugin use inherit from the HMSVideoPlugin or HMSAudioPlugin abstract class and add it to the SDK via this function
     *
     * @param plugin instance to your plugin class
     * @param pluginFrameRate defaults to 15
     */
    fun addPlugin(plugin: HMSVideoPlugin, hmsActionResultListener: HMSActionResultListener, pluginFrameRate: Int = 15) {
        delegate.addPlugin(plugin, hmsActionResultListener, pluginFrameRate)
    }

    /**
     * Remove the plugin from the SDK
     *
     * @param plugin Plugin instance to remove
     */
    fun removePlugin(plugin: HMSVideoPlugin, hmsActionResultListener: HMSActionResultListener) {
        delegate.removePlugin(plugin, hmsActionResultListener)
    }

    fun changeName(name:String, hmsActionResultListener: HMSActionResultListener) {
        delegate.changeName(name, hmsActionResultListener)
    }

    fun changeMetadata(metadata:String, hmsActionResultListener: HMSActionResultListener) {
        delegate.changeMetadata(metadata, hmsActionResultListener)
    }

    /**
     * Switch between different audio output devices (AudioManager) types e.g. [AudioManager.MODE_IN_COMMUNICATION] ,[AudioManager.MODE_NORMAL]
     *
     * @param audioMode
     */
    fun setAudioMode(audioMode: Int) {
        delegate.setAudioMode(audioMode)
    }

    /**
     * Audio output routes types e.g. [BLUETOOTH] , [SPEAKER_PHONE]
     *
     */
    fun switchAudioOutput(audioDevice: HMSAudioManager.AudioDevice) {
        delegate.switchAudioMode(audioDevice)
    }

    fun setAudioDeviceChangeListener(audioManageDeviceChangeDeviceChangeListener: HMSAudioManager.AudioManagerDeviceChangeListener){
        delegate.setAudioDeviceChangeListener(audioManageDeviceChangeDeviceChangeListener)
    }


    fun getAudioOutputRouteType(): HMSAudioManager.AudioDevice {
        return delegate.getAudioOutputRouteType()
    }


    fun getAudioDevicesList(): List<HMSAudioManager.AudioDevice> {
        return delegate.getAvailableAudioDevicesList()
    }

    fun addRtcStatsObserver(observer: HMSStatsObserver) {
        delegate.addStatsObserver(observer)
    }

    fun removeRtcStatsObserver() {
        delegate.removeRtcStatsObserver()
    }

    fun setSessionMetaData(metadata: String?, hmsActionResultListener: HMSActionResultListener) {
        delegate.changeSessionMetadata(metadata, hmsActionResultListener)
    }

    fun getSessionMetaData(hmsSessionMetadataListener: HMSSessionMetadataListener) {
        delegate.getSessionMetadata(hmsSessionMetadataListener)
    }

    /**
     * The result may be null, which is not the same as an empty list.
     */
    fun getPlugins(): List<HMSVideoPlugin>? {
        return delegate.getPlugins()
    }


    /**
     * Every field here has a default, so build() works even if no setter was called.
     */
    class Builder(private val context: Context){

        private var hmsSettings = HMSTrackSettings.Builder().build()
        private var hmsLogSettings = HMSLogSettings()
        /**
         * The default is the global WebRTC level at the time the Builder is created. A later
         * change to that global is not picked up.
         */
        private var hmsWebRtcLogLevel = HMSLogger.webRtcLogLevel
        private var hmsAnalyticsEventLevel: HMSAnalyticsEventLevel = HMSAnalyticsEventLevel.INFO
        /**
         * PII events are skipped unless the caller opts out with shouldSkipPIIEvents(false).
         */
        private var shouldSkipPIIEvents = true
        private var envFrameworkInfo = FrameworkInfo(AgentType.ANDROID_NATIVE)

        fun setTrackSettings(trackSettings: HMSTrackSettings): Builder{
            this.hmsSettings = trackSettings
            return this
        }

        fun setLogSettings(hmsLogSettings: HMSLogSettings): Builder{
            this.hmsLogSettings = hmsLogSettings
            return this
        }

        @Deprecated(message = "use setLogSettings(hmsLogSettings: HMSLogSettings) instead of setLogLevel()")
        fun setLogLevel(hmsLogLevel: LogLevel): Builder {
            hmsLogSettings = HMSLogSettings(level = hmsLogLevel)
            return this
        }


        fun setAnalyticEventLevel(level: HMSAnalyticsEventLevel): Builder {
            hmsAnalyticsEventLevel = level
            return this
        }

        fun shouldSkipPIIEvents(shouldSkip: Boolean): Builder {
            shouldSkipPIIEvents = shouldSkip
            return this
        }

        fun setWebRtcLogLevel(level: LogLevel): Builder {
            hmsWebRtcLogLevel = level
            return this
        }

        fun setFrameworkInfo(frameworkInfo: FrameworkInfo): Builder{
            envFrameworkInfo = frameworkInfo
            return this
        }

        /**
         * Each call creates a new instance, and each instance re-runs the logger setup in its init
         * block.
         */
        fun build(): HMSSDK{
            return HMSSDK(hmsSettings, hmsAnalyticsEventLevel, hmsWebRtcLogLevel, shouldSkipPIIEvents, context, hmsLogSettings, envFrameworkInfo)
        }
    }

}
