package live.hms.video.sdk.models.enums

/**
 * The change a room update reports.
 */
enum class HMSRoomUpdate {
    ROOM_PEER_COUNT_UPDATED,
    SERVER_RECORDING_STATE_UPDATED,
    BROWSER_RECORDING_STATE_UPDATED,
    RTMP_STREAMING_STATE_UPDATED,
    HLS_STREAMING_STATE_UPDATED
}
