package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

class UseCaseUpdateHmsRoom {

    /**
     * Copies the server's room id, name and session id into the stored room, then its recording
     * and streaming states, which yield the room updates.
     */
    fun updateHmsRoom(room: HMSNotifications.InitialRoom?, store: SDKStore): List<SDKUpdate> {
        val localRoom = store._room
        // A null server room or no stored room leaves the ids as they are; the recording and
        // streaming states are still worked out below.
        if (room != null && localRoom != null) {
            localRoom.roomId = room.roomId
            localRoom.name = room.name
            localRoom.sessionId = room.sessionId
        }
        return UseCaseUpdateRecordingStreaming().updateRecordingStreaming(room, store)
    }
}
