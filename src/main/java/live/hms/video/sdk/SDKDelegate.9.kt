package live.hms.video.sdk

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.streams.HMSStreamFactory
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.sdk.managers.TrackDegradationManager
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSMessageRecipient
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.LogUtils
import org.webrtc.Size

class SDKDelegate() {

    private suspend fun leaveMeeting(notifyServer: Boolean) {

        // Stops the preview low-speed warning first so it cannot fire while the call is being torn
        // down.
        lowSpeedDuringPreviewEarlyWarning?.cancel()
        previewSpeedTestUseCase.close()
        trackDegradationManager.close()
        subscribeDegradationAnalyticsGenerator.onCallEnded()

        // notifyServer decides whether the server is told about the leave; local cleanup below
        // runs either way.
        getTransportLayer().leave(notifyServer)

        offlineAnalyticsPeerInfo.leave()

        // Tear-down, stream factory cleanup and log closing come last, after transport and
        // analytics have finished using them.
        tearDownSDKDelegate()
        HMSStreamFactory.clean()
        LogUtils.closeLogging()
    }


    internal val store = SDKStore()
    private val offlineAnalyticsPeerInfo = OfflineAnalyticsPeerInfo(store)

    internal val previewSpeedTestUseCase : SpeedTestUseCase

    internal var lowSpeedDuringPreviewEarlyWarning : Deferred<Unit>? = null

    internal val subscribeDegradationAnalyticsGenerator = SubscribeDegradationAnalyticsGenerator(store)

    internal val trackDegradationManager  = TrackDegradationManager()

    /**
     * Add video plugin
     * @param plugin [HMSVideoPlugin]
     * @param [pluginFrameRate] is a number giving the desired plugin frame rate
     * @param resultListener is [HMSActionResultListener] action result listener can be passed in to perform actions for success and error
     */
    fun addPlugin(plugin: HMSVideoPlugin,
              resultListener: HMSActionResultListener, pluginFrameRate: Int){
        try {

            // Throws NullPointerException, not HMSException, when there is no local peer or video
            // track, so the catch below does not handle that case and the listener gets no
            // callback.
            val config = store.getLocalPeer()?.videoTrack?.getInputResolutionAndFps()!!
            val defaultPluginFr = setPluginFpsBasedOnResolution(config)
            // The derived rate is used only when it is positive and strictly below the requested
            // rate, so the plugin never runs faster than the requested rate. A derived 0 falls
            // through to the requested rate.
            if(defaultPluginFr in 1 until pluginFrameRate){
                // config.second is the input fps, passed alongside the chosen plugin frame rate.
                HMSStreamFactory.addPlugin(plugin,resultListener,config.second, defaultPluginFr,getTransportLayer().getAnalyticsEventsService())
            }else{
                HMSStreamFactory.addPlugin(plugin,resultListener,config.second, pluginFrameRate,getTransportLayer().getAnalyticsEventsService())
            }
        }catch (err:HMSException){
            val errorMessage = "addPlugin :: Cannot add virtual background plugin"
            HMSLogger.e("SDKDelegate", errorMessage)
            resultListener.onError(err)
        }
    }

    /**
     * Remove video plugin
     * @param plugin [HMSVideoPlugin]
     * @param resultListener is [HMSActionResultListener] action result listener can be passed in to perform actions for success and error
     */
    fun removePlugin(plugin: HMSVideoPlugin,
                 resultListener: HMSActionResultListener){
        try {
            // Success is reported only when removal does not throw HMSException.
            HMSStreamFactory.removePlugin(plugin)
            resultListener.onSuccess()
        }catch (e:HMSException){
            val errorMessage = "removePlugin :: Cannot remove virtual background plugin"
            HMSLogger.e("SDKDelegate", errorMessage)
            resultListener.onError(e)
        }
    }

    /**
     * Returns whatever plugins HMSStreamFactory currently holds.
     */
    fun getPlugins() = HMSStreamFactory.getPlugins()

    /**
     * Plugin frame rate derived from the camera input: height up to 360 gives half the fps, taller
     * gives a third, e.g. 30 fps at 720p gives 10. Returns 0 when width or height is not positive.
     */
    private fun setPluginFpsBasedOnResolution(config: Pair<Size, Int>) : Int{
        var fr = 0
        if(config.first.width > 0 && config.first.height > 0){
            fr = if(config.first.height <= 360) config.second / 2 else config.second / 3
        }
        return fr
    }

    /**
     * Sends a message to all the peers in the room
     *
     * @param [type] type of the message, any string value
     * @param [message] actual message
     * @param hmsMessageResultListener [HMSMessageResultListener]
     */
    fun sendMessage(
        type: String, message: String,
        hmsMessageResultListener: HMSMessageResultListener
    ) {
        // Every message needs a sender, so sending fails with CannotSendMessage before any message
        // is built when there is no local peer.
        val localPeer = store.getLocalPeer()
        if (localPeer == null) {
            hmsMessageResultListener.onError(ErrorFactory.GenericErrors.CannotSendMessage())
            return
        }
        // Message with no recipient, sent to everyone in the room. The send time is taken from the
        // local clock.
        val hmsMessage = HMSMessage(
            message,
            type,
            serverReceiveTime = System.currentTimeMillis(), sender = localPeer
        )
        send(hmsMessage, hmsMessageResultListener)
    }

    /**
     * Sends a message to a single peer in the room.
     *
     * @param type type of the message, any string value
     * @param message actual message
     * @param peerTo [HMSPeer] to send to
     * @param hmsMessageResultListener [HMSMessageResultListener]
     */
    fun sendMessage(
        type: String, message: String, peerTo : HMSPeer,
        hmsMessageResultListener: HMSMessageResultListener) {

        val localPeer = store.getLocalPeer()
        if (localPeer == null) {
            hmsMessageResultListener.onError(ErrorFactory.GenericErrors.CannotSendMessage())
            return
        }


        send (HMSMessage(
            message,
            type,
            HMSMessageRecipient(peerTo, recipientType = HMSMessageRecipientType.PEER),

            System.currentTimeMillis(), localPeer

        ), hmsMessageResultListener)
    }

    /**
     * Sends a message to all the peers in the room with
     * the given recipient types, besides local peer.
     *
     * Ex: If you want to send a message to all the
     * hosts, both use previously defined methods,
     *
     * sendMessage(type, message,
     *      roleTypes.filter { it.publishParams.canPublish() }
     * )
     * or
     * sendMessage(type, message,
     *      rolesTypes.filter { it.priority >= host.priority }
     * )
     *
     *
     * @param type type of the message, any string value
     * @param message actual message
     * @param rolesTo List<[HMSRole]> list of roles to send to
     * @param hmsMessageResultListener [HMSMessageResultListener]
     */
    fun sendMessage(
        type: String, message: String, rolesTo : List<HMSRole>,
        hmsMessageResultListener: HMSMessageResultListener) {


        val localPeer = store.getLocalPeer()
        if (localPeer == null) {
            hmsMessageResultListener.onError(ErrorFactory.GenericErrors.CannotSendMessage())
            return
        }

        send (HMSMessage(
            message,
            type,
            HMSMessageRecipient(recipientRoles = rolesTo, recipientType = HMSMessageRecipientType.ROLES),

            System.currentTimeMillis(), localPeer

        ), hmsMessageResultListener)
    }

    /**
     * Sends a message to peers
     *
     * @param [hmsMessage] formed [HMSMessage] with or without recipients
     * @param [hmsMessageResultListener] [HMSMessageResultListener]
     */
    fun send(
        hmsMessage: HMSMessage,
        hmsMessageResultListener: HMSMessageResultListener
    ) {

        // Returns at once; the result is delivered to the listener from the coroutine, not on the
        // calling thread.
        HMSCoroutineScope.launch {
           sendMessageSuspend(hmsMessage, this@SDKDelegate, hmsMessageResultListener)
        }
    }

    fun removePeer (
        peer : HMSRemotePeer, reason : String,
        hmsActionResultListener: HMSActionResultListener) {

         // Only HMSException reaches the listener as an error; the listener hears nothing else.
         HMSCoroutineScope.launch {
            try {
                getTransportLayer().removePeerRequest (peer.peerID, reason)
                hmsActionResultListener.onSuccess()
            } catch (exception: HMSException) {
                hmsActionResultListener.onError(exception)
            }
        }
    }

    fun endRoom(reason: String, lock: Boolean,
                         hmsActionResultListener: HMSActionResultListener)  {
         HMSCoroutineScope.launch {
            try {
                val ended = getTransportLayer().endRoom(reason, lock)
                // If the server reports the room was not ended, the coroutine returns without
                // calling onSuccess or onError, so the listener is never called.
                if(!ended) return@launch
                // Ending the room also leaves it locally, and success is reported only after the
                // leave completes.
                leave()

                    hmsActionResultListener.onSuccess()
            }catch (e: HMSException){
                 hmsActionResultListener.onError(e)
            }
        }
    }
}
