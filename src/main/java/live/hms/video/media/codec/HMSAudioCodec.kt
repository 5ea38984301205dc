/*
 * Opus is the only audio codec listed here.
 */
package live.hms.video.media.codec

enum class HMSAudioCodec {
    OPUS
}
