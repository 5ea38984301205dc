package live.hms.video.media.tracks

/**
 * A track received from another peer; playback can be turned off locally without unsubscribing.
 */
interface HMSRemoteTrack {
    /**
     * Whether this track's media is currently played on this device.
     */
    fun isPlaybackAllowed(): Boolean
    fun setPlaybackAllowed(value: Boolean)
}
