package live.hms.video.connection.degredation

/**
 * How many remote videos may play now, out of the most there were when degradation started.
 */
data class CurrentVideosToDisplay(
    val numVideosToDisplay: Int,
    val maxVideosToDisplay: Int,
)
