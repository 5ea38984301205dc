/*
 * Copies the recording and streaming flags from an initial room notification onto the room held in
 * the SDK store, then reports which of them changed. The method first records the store's previous
 * running flags. It then overwrites all four state objects and compares each old flag with the new
 * one. Each flag that changed produces one room update.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSBrowserRecordingState
import live.hms.video.sdk.models.HMSHLSStreamingState
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRtmpStreamingState
import live.hms.video.sdk.models.HMSServerRecordingState
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.utils.HMSLogger

class UseCaseUpdateRecordingStreaming {
    private val TAG = "UseCaseUpdateRecordingStreaming"

    /**
     * Returns an empty list, and leaves the store untouched, when either the notification room or
     * the store's room is null.
     */
    fun updateRecordingStreaming(room: HMSNotifications.InitialRoom?, store: SDKStore): List<SDKUpdate> {
        val updatesList: ArrayList<SDKUpdate> = arrayListOf()


        val localRoom = store._room

        if (room != null && localRoom != null) {

            // The start time is copied before any of the flag comparisons, so it is updated even
            // when no flag has changed.
            localRoom.startedAt = room.startedAt

            // A missing recording object or entry counts as not running.
            val serverSideRecordingEnabled = room.recording?.sfu?.enabled ?: false

            val browserRecordingEnabled = room.recording?.beam?.enabled ?: false

            val rtmpStreamingEnabled = room.streaming?.rtmp?.enabled ?: false

            val hlsStreamingEnabled = room.streaming?.hls?.enabled ?: false
            val hlsMetaDataUpdatedList = room.streaming?.hls?.variants


            // These must be read before the assignments below replace the state objects. A state
            // that was never set counts as not running.
            val prevRec = localRoom.browserRecordingState?.running ?: false
            val prevStream = localRoom.rtmpHMSRtmpStreamingState?.running ?: false

            val prevServerRecording = localRoom.serverRecordingState?.running ?: false
            val prevHlsStreaming = localRoom.hlsStreamingState?.running ?: false


            // All four states are rebuilt even when nothing has changed, each with null as its
            // second argument. The HLS state also carries the variants list, which may be null.
            localRoom.rtmpHMSRtmpStreamingState =
                HMSRtmpStreamingState(rtmpStreamingEnabled, null)
            localRoom.browserRecordingState = HMSBrowserRecordingState(browserRecordingEnabled, null)
            localRoom.serverRecordingState = HMSServerRecordingState(serverSideRecordingEnabled, null)
            localRoom.hlsStreamingState = HMSHLSStreamingState(running = hlsStreamingEnabled, variants = hlsMetaDataUpdatedList)

            HMSLogger.v(TAG, "Set room values")

            // For example, if the previous browser recording flag is false and beam is now
            // enabled, one BROWSER_RECORDING_STATE_UPDATED is added. If both are true, nothing is
            // added. The order of these checks fixes the order of the list.
            if (prevRec != browserRecordingEnabled) {
                updatesList.add(SDKUpdate.Room(HMSRoomUpdate.BROWSER_RECORDING_STATE_UPDATED))
            }

            if (prevServerRecording != serverSideRecordingEnabled) {
                updatesList.add(SDKUpdate.Room(HMSRoomUpdate.SERVER_RECORDING_STATE_UPDATED))
            }

            if (prevStream != rtmpStreamingEnabled) {
                updatesList.add(SDKUpdate.Room(HMSRoomUpdate.RTMP_STREAMING_STATE_UPDATED))
            }

            if (prevHlsStreaming != hlsStreamingEnabled) {
                updatesList.add(SDKUpdate.Room(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED))
            }

        } else {
            HMSLogger.v(TAG, "Did NOT room values")
        }

        return updatesList
    }

}
