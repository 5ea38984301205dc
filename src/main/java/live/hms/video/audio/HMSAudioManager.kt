/*
 * Keeps the call's audio routed while the manager is started. start saves the AudioManager's mode,
 * speakerphone and mute flags, applies the call mode and checks the bluetooth permission. It then
 * registers for device changes, and each change runs updateAudioDeviceState. That method maps the
 * present outputs to AudioDevice values, picks one by the app's choice and a fixed priority,
 * routes it with the API-level-specific call, and tells the listener. stop undoes the routing and
 * restores the saved flags. All public entry points and the update are synchronized on the
 * instance, so device callbacks from the main looper cannot interleave with start or stop.
 */
package live.hms.video.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.utils.HMSLogger

/**
 * Routes the call's audio over Android's AudioManager: while started it keeps the audio mode, follows
 * wired headsets and bluetooth devices coming and going, and plays through the device the app chose
 * or, when it chose [AudioDevice.AUTOMATIC] or its device is gone, the best one present (bluetooth,
 * then a wired headset, then the speaker).
 */
class HMSAudioManager(
    private val context: Context,
    analyticsEventsService: AnalyticsEventsService,
) {
    /**
     * AUTOMATIC is only a choice for selectAudioDevice: getAvailableDevices never yields it, and
     * the update never selects it, so selectedAudioDevice is AUTOMATIC only while stopped.
     * EARPIECE is chosen only when the app asks for it.
     */
    enum class AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        AUTOMATIC,
    }

    /**
     * Called from updateAudioDeviceState with a fresh mutable copy of the available set each time;
     * onError is only raised when routing to bluetooth fails on API 31 and above.
     */
    interface AudioManagerDeviceChangeListener {
        fun onAudioDeviceChanged(
            selectedAudioDevice: AudioDevice?,
            availableAudioDevices: MutableSet<AudioDevice>?,
        )

        fun onError(error: HMSException?)
    }

    internal val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Guards every method: updates, selection and mode changes touch the AudioManager only while
     * this is true.
     */
    var isStarted = false
        private set

    /**
     * The device the audio plays through; AUTOMATIC until started.
     */
    var selectedAudioDevice = AudioDevice.AUTOMATIC
        private set

    /**
     * Empty while stopped; compared against the newly computed set to decide whether anything
     * changed.
     */
    var audioDevices: Set<AudioDevice> = setOf()
        private set

    /**
     * Not reset by stop, so a choice made in one session or before start applies at the next
     * start.
     */
    private var userSelectedAudioDevice = AudioDevice.AUTOMATIC
    private var audioMode = AudioManager.MODE_IN_COMMUNICATION
    private var isBluetoothAllowed = false
    private var listener: AudioManagerDeviceChangeListener? = null

    /**
     * The three saved values are read at start before anything is changed, and written back by
     * stop.
     */
    private var savedAudioMode = AudioManager.MODE_NORMAL
    private var savedIsSpeakerPhoneOn = false
    private var savedIsMicrophoneMute = false

    /**
     * Any add or remove recomputes the whole state rather than applying the delta, so the lists
     * passed in are not needed.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = updateAudioDeviceState()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = updateAudioDeviceState()
    }

    @Suppress("DEPRECATION")
    @Synchronized
    fun start(
        onBluetoothError: (BluetoothErrorType) -> Unit,
        audioManagerDeviceChangeListener: AudioManagerDeviceChangeListener,
    ) {
        // A second start is ignored, including its listener and error callback.
        if (isStarted) return
        HMSLogger.d(TAG, "start")
        listener = audioManagerDeviceChangeListener
        savedAudioMode = audioManager.mode
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn
        savedIsMicrophoneMute = audioManager.isMicrophoneMute

        audioManager.mode = audioMode
        audioManager.isMicrophoneMute = false
        // The permission is checked once per start; onBluetoothError runs synchronously here,
        // before any device is listed.
        isBluetoothAllowed = checkBluetoothPermission(onBluetoothError)
        // Set before the first update, which returns early while not started.
        isStarted = true

        // Device callbacks run on the main looper; the direct update that follows computes the
        // first state without waiting for one.
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        updateAudioDeviceState()
    }

    @Suppress("DEPRECATION")
    @Synchronized
    fun stop() {
        if (!isStarted) return
        HMSLogger.d(TAG, "stop")
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
        // From API 31 clearing the communication device undoes any route; below it only bluetooth
        // SCO needs stopping, and the speakerphone flag is restored just after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        } else if (selectedAudioDevice == AudioDevice.BLUETOOTH) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
        audioManager.isSpeakerphoneOn = savedIsSpeakerPhoneOn
        audioManager.isMicrophoneMute = savedIsMicrophoneMute
        audioManager.mode = savedAudioMode

        listener = null
        audioDevices = setOf()
        // Resetting to AUTOMATIC makes the next start's first update differ from every real
        // device, so it always routes.
        selectedAudioDevice = AudioDevice.AUTOMATIC
        isStarted = false
    }

    /**
     * The app's choice of output; a device that is not present falls back to the automatic choice
     * until it is.
     */
    @Synchronized
    fun selectAudioDevice(audioDevice: AudioDevice) {
        userSelectedAudioDevice = audioDevice
        // Before start the choice is only stored.
        if (isStarted) updateAudioDeviceState()
    }

    /**
     * The AudioManager mode (for example MODE_IN_COMMUNICATION or MODE_NORMAL) used while started.
     */
    @Synchronized
    fun setAudioMode(audioMode: Int) {
        this.audioMode = audioMode
        if (isStarted) audioManager.mode = audioMode
    }

    @Synchronized
    private fun updateAudioDeviceState() {
        if (!isStarted) return
        val available = getAvailableDevices()
        // Example: the app chose EARPIECE and {SPEAKER_PHONE, EARPIECE, BLUETOOTH} are present, so
        // EARPIECE plays; once a headset is plugged, EARPIECE leaves the set and BLUETOOTH wins
        // over WIRED_HEADSET.
        val selected = when {
            userSelectedAudioDevice != AudioDevice.AUTOMATIC && userSelectedAudioDevice in available ->
                userSelectedAudioDevice
            AudioDevice.BLUETOOTH in available -> AudioDevice.BLUETOOTH
            AudioDevice.WIRED_HEADSET in available -> AudioDevice.WIRED_HEADSET
            else -> AudioDevice.SPEAKER_PHONE
        }
        // No callback when neither the set nor the choice changed.
        if (available == audioDevices && selected == selectedAudioDevice) return

        audioDevices = available
        // A change in the set alone notifies the listener without rerouting.
        if (selected != selectedAudioDevice) {
            HMSLogger.d(TAG, "Audio device $selectedAudioDevice -> $selected, available: $available")
            // Route runs before the field is updated, so below API 31 it can still see the
            // previous device to stop SCO.
            route(selected)
            selectedAudioDevice = selected
        }
        listener?.onAudioDeviceChanged(selected, available.toMutableSet())
    }

    private fun getAvailableDevices(): Set<AudioDevice> {
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull {
            when (it.type) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDevice.SPEAKER_PHONE
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDevice.EARPIECE
                in WIRED_TYPES -> AudioDevice.WIRED_HEADSET
                // Without the permission, bluetooth outputs are left out and so are never
                // selected.
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> AudioDevice.BLUETOOTH.takeIf { isBluetoothAllowed }
                else -> null
            }
        }.toMutableSet()
        // A plugged headset takes the earpiece's place.
        if (AudioDevice.WIRED_HEADSET in devices) devices.remove(AudioDevice.EARPIECE)
        return devices
    }

    @Suppress("DEPRECATION")
    private fun route(device: AudioDevice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val types = when (device) {
                AudioDevice.SPEAKER_PHONE -> listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                AudioDevice.EARPIECE -> listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                AudioDevice.WIRED_HEADSET -> WIRED_TYPES
                AudioDevice.BLUETOOTH -> listOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                AudioDevice.AUTOMATIC -> listOf()
            }
            // The first communication device of a matching type is used; for WIRED_HEADSET any of
            // the three wired types matches.
            val deviceInfo = audioManager.availableCommunicationDevices.firstOrNull { it.type in types }
            val routed = deviceInfo != null && audioManager.setCommunicationDevice(deviceInfo)
            if (!routed) {
                HMSLogger.w(TAG, "Could not route audio to $device")
                if (device == AudioDevice.BLUETOOTH) {
                    // Other devices that fail to route are only logged.
                    listener?.onError(ErrorFactory.AudioOutputErrors.bluetoothScoInitFailure())
                }
            }
        } else {
            if (device == AudioDevice.BLUETOOTH) {
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
            } else if (selectedAudioDevice == AudioDevice.BLUETOOTH) {
                audioManager.isBluetoothScoOn = false
                audioManager.stopBluetoothSco()
            }
            // Below API 31 only the speakerphone flag tells the speaker and the earpiece or
            // headset apart.
            audioManager.isSpeakerphoneOn = device == AudioDevice.SPEAKER_PHONE
        }
    }

    /**
     * Bluetooth devices need BLUETOOTH_CONNECT from Android 12, BLUETOOTH before; without it they
     * are left out and the error callback is told why.
     */
    private fun checkBluetoothPermission(onBluetoothError: (BluetoothErrorType) -> Unit): Boolean {
        // API 31 and above needs BLUETOOTH_CONNECT, older versions BLUETOOTH; each has its own
        // error type.
        val (permission, errorType) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT to BluetoothErrorType.NoOS31Permission
        } else {
            Manifest.permission.BLUETOOTH to BluetoothErrorType.NoOS12Permission
        }
        val granted = context.checkPermission(permission, Process.myPid(), Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) onBluetoothError(errorType)
        return granted
    }

    companion object {
        private const val TAG = "HMSAudioManager"
        /**
         * Shared by the device mapping and by routing, so a wired type added here is both listed
         * and routable.
         */
        private val WIRED_TYPES = listOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
    }
}
