/*
 * Lists named timing and retry measurements for the preview and join flow, each paired with a
 * fixed string key.
 */
package live.hms.video.sdk.models

/**
 * The value string is the key that goes with each name, and it can differ from the name; for
 * example, POLICY_CHANGE maps to "on-policy-change_time".
 */
enum class EVENT_TYPE(val value: String){
    PREVIEW_CALL("preview"),
    LOCAL_AUDIO_TRACK("local_audio_track_time"),
    LOCAL_VIDEO_TRACK("local_video_track_time"),
    INIT_CALL("init_response_time"),
    POLICY_CHANGE("on-policy-change_time"),
    WEB_SOCKET_CONNECT_TIME("ws_connect_time"),
    JOIN_CALL("join"),
    CONNECT_RETRIES("retries_connect"),
    JOIN_RETRIES("retries_join"),
    PEER_LIST("peer_list_time"),
    ROOM_STATE("room_state_time"),
    JOIN_RESPONSE_TIME("join_response_time")

}
