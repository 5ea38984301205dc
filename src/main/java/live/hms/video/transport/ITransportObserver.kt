package live.hms.video.transport

import com.google.gson.JsonObject
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.transport.models.TransportState

/**
 * Receives what the transport reports: server notifications, remote tracks, state changes and
 * requests to stop a share.
 */
internal interface ITransportObserver {

    fun onNotification(message: JsonObject)

    fun onTrackAdd(track: HMSTrack)

    fun onTrackRemove(track: HMSTrack)

    /**
     * Reconnecting and Failed come with the error that caused them.
     */
    fun onStateChange(state: TransportState, error: HMSException? = null)

    /**
     * Reconnecting and Failed bring their errors through onStateChange; errors here come with no
     * state change.
     */
    fun onNonFatalError(error: HMSException)

    /**
     * Reached through the HMSTransportScreenShareStopped callback.
     */
    fun onStopScreenshare()

    /**
     * Reached through the HMSTransportAudioShareStopped callback.
     */
    fun onStopAudioshare()

    /**
     * A published local track was muted or unmuted.
     */
    fun onTrackMuteChange(localTrack: HMSLocalTrack)
}
