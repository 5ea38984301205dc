/*
 * Passes the given integer audio mode straight to the delegate's audio manager.
 */
package live.hms.video.sdk

internal fun setAudioMode(delegate: SDKDelegate, audioMode: Int) {
    delegate.hmsAudioManager.setAudioMode(audioMode)
}
