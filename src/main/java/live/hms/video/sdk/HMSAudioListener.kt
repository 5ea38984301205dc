package live.hms.video.sdk

import live.hms.video.sdk.models.HMSSpeaker

/**
 * Receives the peers being heard, each time the server reports them.
 */
interface HMSAudioListener {

    /**
     * An entry may hold a null peer or track when the store doesn't know it.
     */
    fun onAudioLevelUpdate(speakers: Array<HMSSpeaker>)
}
