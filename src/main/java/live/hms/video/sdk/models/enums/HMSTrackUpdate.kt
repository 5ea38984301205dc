package live.hms.video.sdk.models.enums

/**
 * The change a track update reports.
 */
enum class HMSTrackUpdate {
    TRACK_ADDED,
    TRACK_REMOVED,
    TRACK_MUTED,
    TRACK_UNMUTED,
    TRACK_DESCRIPTION_CHANGED,
    TRACK_DEGRADED,
    TRACK_RESTORED
}
