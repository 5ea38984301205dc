package live.hms.video.connection.stats

import live.hms.video.connection.degredation.Track

/**
 * Keeps the last sample of each track, so a bitrate is the change in bytes since that sample.
 */
internal class BitrateCalculator {
    private val previousSamples = mutableMapOf<String, Track>()

    /**
     * Returns kilobits per second since the previous sample of the same track, and 0.0 for its
     * first sample or when bytes or timestamps are missing.
     */
    fun getBitrateFromTrackUpdatePrev(current: Track): Double {
        val id = current.trackIdentifier ?: return 0.0
        // The sample is stored before any check, so a sample with missing fields still becomes the
        // next baseline.
        val previous = previousSamples.put(id, current) ?: return 0.0

        val bytesNow = current.bytesTransported ?: return 0.0
        val bytesBefore = previous.bytesTransported ?: return 0.0
        val timeNowUs = current.remoteTimestamp ?: return 0.0
        val timeBeforeUs = previous.remoteTimestamp ?: return 0.0
        // A repeated or earlier timestamp gives 0.0, not a negative rate. For example, 125,000
        // bytes over 1,000,000 us is 1,000,000 bits over 1000 ms, which is 1000 kbps.
        if (timeNowUs <= timeBeforeUs) return 0.0

        // Timestamps are in microseconds: bits per millisecond is kilobits per second.
        return (bytesNow - bytesBefore).toDouble() * 8 / ((timeNowUs - timeBeforeUs) / 1000)
    }
}
