package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSHLSStreamingState
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

class HLSUpdateManager(private val store: SDKStore) : IManager<HMSNotifications.HLSStateChangeNotification> {

    override fun getStore(): SDKStore = store

    /**
     * started is set by the caller from the method name. A start with an error means streaming did
     * not start; the variants are kept only while it runs.
     */
    override fun manage(params: HMSNotifications.HLSStateChangeNotification): List<SDKUpdate> {
        // Without a room the notification is dropped and no update is sent.
        val room = getStore()._room ?: return listOf()
        val error = params.serverError?.toHmsException()
        // Example: a start with a server error gives running false, no variants, and the error
        // kept.
        val running = params.started && error == null
        room.hlsStreamingState = HMSHLSStreamingState(
            running = running,
            variants = if (running) params.variants else null,
            error = error
        )
        // Always one room update, even when the state did not change.
        return listOf(SDKUpdate.Room(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED))
    }
}
