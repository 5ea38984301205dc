package live.hms.video.transport

import live.hms.video.media.tracks.HMSLocalTrack

/**
 * Set on a published local audio track: its mute changes go to the transport observer.
 */
internal class PublishAudioLocalUpdate(private val observer: ITransportObserver) : (HMSLocalTrack) -> Unit {
    /**
     * Identical to PublishVideoLocalUpdate; only the track passed tells the observer audio from
     * video.
     */
    override fun invoke(track: HMSLocalTrack) {
        observer.onTrackMuteChange(track)
    }
}

/**
 * Set on a published local video track: its mute changes go to the transport observer.
 */
internal class PublishVideoLocalUpdate(private val observer: ITransportObserver) : (HMSLocalTrack) -> Unit {
    override fun invoke(track: HMSLocalTrack) {
        observer.onTrackMuteChange(track)
    }
}
