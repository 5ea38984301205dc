package live.hms.video.sdk.managers

import live.hms.video.sdk.HMSAudioListener
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSSpeaker
import live.hms.video.sdk.models.SDKUpdate

/**
 * Passes the server's active-speaker list to the audio observer; it yields no store updates.
 */
class ActiveSpeakerManager(private val store: SDKStore) : IManager<HMSNotifications.SpeakerList> {

    var audioObserver: HMSAudioListener? = null

    override fun getStore(): SDKStore = store

    override fun manage(params: HMSNotifications.SpeakerList): List<SDKUpdate> {
        // Without an observer the list is dropped; with one, an empty list is still delivered.
        val observer = audioObserver ?: return listOf()
        // Speakers whose peer or track is not in the store are still reported, with null there.
        val speakers = params.speakers.map { speaker ->
            HMSSpeaker(
                getStore().getPeerById(speaker.peerId),
                getStore().getTrackById(speaker.trackId),
                speaker.audioLevel
            )
        }
        observer.onAudioLevelUpdate(speakers.toTypedArray())
        // The store is not changed, so there are no updates for listeners.
        return listOf()
    }
}
