/*
 * Sets the stored room's RTMP streaming state from a start or stop notification and reports
 * RTMP_STREAMING_STATE_UPDATED. It reports nothing while the store has no room.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRtmpStreamingState
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

class RtmpUpdateManager(private val store: SDKStore) : IManager<HMSNotifications.RtmpUpdatedNotification> {

    override fun getStore(): SDKStore = store

    /**
     * A start with an error means streaming did not start; a stop with an error says why it stopped.
     */
    override fun manage(params: HMSNotifications.RtmpUpdatedNotification): List<SDKUpdate> {
        val room = getStore()._room ?: return listOf()
        val error = when (params) {
            is HMSNotifications.RtmpUpdatedNotification.Start -> params.error
            is HMSNotifications.RtmpUpdatedNotification.Stop -> params.error
        }?.toHmsException()
        // Only an error-free start counts as running. A stop carrying an error gives false with
        // that error.
        val running = params is HMSNotifications.RtmpUpdatedNotification.Start && error == null
        // The state is replaced each time, so an error-free start clears an earlier error.
        room.rtmpHMSRtmpStreamingState = HMSRtmpStreamingState(running, error)
        return listOf(SDKUpdate.Room(HMSRoomUpdate.RTMP_STREAMING_STATE_UPDATED))
    }
}
