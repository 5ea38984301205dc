/*
 * Lists the three modes for mixing talk and music audio.
 */
package live.hms.video.sdk.models.enums

enum class AudioMixingMode {
    TALK_ONLY,

    TALK_AND_MUSIC,

    MUSIC_ONLY
}
