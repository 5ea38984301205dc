/*
 * Switches a remote video track between degraded and restored and builds the matching SDK update
 * for the caller to deliver. changeTrackAndGetUpdate compares the requested state with the track's
 * current flag. Only when they differ does it set the flag and simulcast layer, then look up the
 * peer and stored track in sdkStore.
 */
package live.hms.video.connection.degredation

import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

open class TrackDegrader(
    private val sdkStore: SDKStore
) {
    private fun getUpdateForTrack(
        hmsRemoteVideoTrack: HMSRemoteVideoTrack,
        isDegradedNow: Boolean
    ): SDKUpdate.Track? {
        val update = if (isDegradedNow) HMSTrackUpdate.TRACK_DEGRADED else HMSTrackUpdate.TRACK_RESTORED
        // Returns null if the store knows no peer or no track for this id, even though the track's
        // flags were already changed.
        return sdkStore.getPeerByTrackId(hmsRemoteVideoTrack.trackId)?.let { peer ->
            sdkStore.getTrackById(hmsRemoteVideoTrack.trackId)?.let { track ->
                SDKUpdate.Track(
                    update = update,
                    track = track,
                    peer = peer
                )
            }
        }
    }

    fun changeTrackAndGetUpdate(
        isDegradedNow: Boolean,
        track: HMSRemoteVideoTrack
    ): SDKUpdate.Track? {
        val shouldUpdate = track.shouldUpdate(isDegradedNow)
        return if (shouldUpdate) {
            track.setDegraded(isDegradedNow)
            getUpdateForTrack(track, isDegradedNow)
        } else {
            null
        }
    }

    private fun HMSVideoTrack.shouldUpdate(
        isDegradedNow: Boolean
    ) = (isDegradedNow != this.isDegraded)

    private fun HMSVideoTrack.setDegraded(isDegradedNow: Boolean) {
        this.isDegraded = isDegradedNow
        if (this is HMSRemoteVideoTrack) {
            // Degraded tracks expect no layer; restored ones go back to HIGH.
            this.expectedLayer = if (isDegradedNow) HMSSimulcastLayer.NONE else HMSSimulcastLayer.HIGH
        }
    }
}
