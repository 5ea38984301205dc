package live.hms.video.sdk.managers.local.muteonphonecall

import android.media.AudioManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.SDKUpdate

/**
 * Mutes the local tracks while a phone call holds the audio focus and unmutes, once the focus
 * comes back, the ones it muted. Tracks the user had muted stay muted.
 */
internal class MuteOnPhoneCallManager(
    private val store: SDKStore,
    private val audioFocus: Flow<Int>,
) {
    /**
     * Holds only the tracks this class muted; they are unmuted and cleared on the next focus gain.
     */
    private val mutedForCall = mutableListOf<HMSTrack>()

    /**
     * The returned flow does the work while collected. Published tracks report their mute changes
     * through the transport; the updates for the others go to fireUpdates.
     */
    fun onPhoneCallManager(fireUpdates: (List<SDKUpdate>) -> Unit): Flow<Int> =
        audioFocus.onEach { focusChange ->
            val changed = when (focusChange) {
                // Both a lasting and a transient loss mute; a duckable loss and any other code
                // change nothing.
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> muteForCall()
                AudioManager.AUDIOFOCUS_GAIN -> restoreAfterCall()
                else -> listOf()
            }
            // An empty list is passed on too; trackMuteUpdate yields null, and so no update, while
            // there is no local peer.
            fireUpdates(
                changed.filterNot(::reportsMuteChange)
                    .filterIsInstance<HMSLocalTrack>()
                    .mapNotNull { SDKUpdate.trackMuteUpdate(it, store) }
            )
        }

    private fun muteForCall(): List<HMSTrack> {
        val localPeer = store.localPeer ?: return listOf()
        // Only the main audio and video, and only the unmuted ones, so a track the user muted is
        // never unmuted by restoreAfterCall.
        val tracks = listOfNotNull(localPeer.audioTrack, localPeer.videoTrack).filter { !it.isMute }
        tracks.forEach { it.setMute(true) }
        // Tracks add up across losses until the next gain.
        mutedForCall.addAll(tracks)
        return tracks
    }

    private fun restoreAfterCall(): List<HMSTrack> {
        // Copied and cleared before unmuting, so a gain with no loss before it, or a second gain,
        // unmutes nothing.
        val tracks = mutedForCall.toList()
        mutedForCall.clear()
        tracks.forEach { it.setMute(false) }
        return tracks
    }

    /**
     * A non-null sendLocalUpdate means the track sends its mute change itself.
     */
    private fun reportsMuteChange(track: HMSTrack) = when (track) {
        is HMSLocalAudioTrack -> track.sendLocalUpdate != null
        is HMSLocalVideoTrack -> track.sendLocalUpdate != null
        else -> false
    }
}
