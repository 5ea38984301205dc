/*
 * Contract for capturers that begin capture on start and end it on stop.
 */
package live.hms.video.media.capturers

interface HMSCapturer {
    fun start()
    fun stop()
}
