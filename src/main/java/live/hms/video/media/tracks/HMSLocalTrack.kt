package live.hms.video.media.tracks

/**
 * Marks the tracks this peer publishes (its microphone, camera and screen share).
 */
interface HMSLocalTrack
