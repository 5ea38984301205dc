package live.hms.video.connection.models

/**
 * Which peer connection: [value] is how the signal names it (a trickle's "target").
 */
enum class HMSConnectionRole(val value: Int) {
    PUBLISH(0),
    SUBSCRIBE(1);

    companion object {
        /**
         * Throws NoSuchElementException for any value other than 0 or 1.
         */
        fun from(value: Int): HMSConnectionRole = values().first { it.value == value }
    }
}
