/*
 * VP8 is the only video codec listed here.
 */
package live.hms.video.media.codec

enum class HMSVideoCodec {
    VP8
}
