/*
 * Keeps the stored room's browser or server-side (SFU) recording state in step with start and stop
 * notifications, and returns the matching room update. The notification's type picks which state
 * is replaced. The running flag and the error come from the notification's kind and its error.
 * Nothing is changed while the store has no room.
 */
package live.hms.video.sdk.managers

import live.hms.video.error.HMSException
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSBrowserRecordingState
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSServerRecordingState
import live.hms.video.sdk.models.RecordingType
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

class RecordingUpdateManager(private val store: SDKStore) :
    IManager<HMSNotifications.RecordingStateChangeNotification> {

    override fun getStore(): SDKStore = store

    /**
     * A start with an error means the recording did not start; a stop with an error says why it
     * stopped.
     */
    override fun manage(params: HMSNotifications.RecordingStateChangeNotification): List<SDKUpdate> {
        // With no room yet, the notification is dropped and no update is returned.
        val room = getStore()._room ?: return listOf()
        // Both kinds carry a type and an error, so pulling them out once lets the branches below
        // ignore which kind arrived.
        val (type, error) = when (params) {
            is HMSNotifications.RecordingStateChangeNotification.Start -> params.type to params.error
            is HMSNotifications.RecordingStateChangeNotification.Stop -> params.type to params.error
        }
        val exception: HMSException? = error?.toHmsException()
        // A start without an error gives running true. A start with an error gives false and keeps
        // the error. A stop always gives false, with or without its error.
        val running = params is HMSNotifications.RecordingStateChangeNotification.Start && exception == null
        return when (type) {
            RecordingType.BROWSER -> {
                // The whole state is replaced, so a later notification without an error clears an
                // earlier error.
                room.browserRecordingState = HMSBrowserRecordingState(running, exception)
                listOf(SDKUpdate.Room(HMSRoomUpdate.BROWSER_RECORDING_STATE_UPDATED))
            }
            RecordingType.SFU -> {
                room.serverRecordingState = HMSServerRecordingState(running, exception)
                listOf(SDKUpdate.Room(HMSRoomUpdate.SERVER_RECORDING_STATE_UPDATED))
            }
        }
    }
}
