package live.hms.video.connection.degredation

/**
 * One entry of a [StatsBundle]: a track's stats, the local peer's connection, or the publish or
 * subscribe connection.
 */
sealed class WebrtcStats
