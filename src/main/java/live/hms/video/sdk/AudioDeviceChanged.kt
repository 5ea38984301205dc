/*
 * Passes the selected and available audio devices to the delegate's device change listener, doing
 * nothing when none is set.
 */
package live.hms.video.sdk

import live.hms.video.audio.HMSAudioManager

internal fun audioDeviceChanged(delegate: SDKDelegate, selectedAudioDevice: HMSAudioManager.AudioDevice?, availableAudioDevices: MutableSet<HMSAudioManager.AudioDevice>?) {
    delegate.audioManagerDeviceChangeListener?.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices)
}
