package live.hms.video.connection.degredation

/**
 * getTotalVideos must come before setVideoCount, since count is measured against that total.
 */
internal interface IVideoTrackDegrader {
    /**
     * The number of remote videos that could play now; setVideoCount counts out of it.
     */
    suspend fun getTotalVideos(): Int

    /**
     * Lets count of the videos play, out of the total last given by getTotalVideos, and
     * degrades the others.
     */
    suspend fun setVideoCount(count: Int)
}
