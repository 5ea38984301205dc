/*
 * Marks a remote video track degraded with expected layer NONE and reports TRACK_DEGRADED through
 * fireUpdates.
 */
package live.hms.video.connection.degredation

import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

internal fun TrackDegradation.fireDegradeUpdateForTrack(track: HMSRemoteVideoTrack, store: SDKStore) {
    track.isDegraded = true
    track.expectedLayer = HMSSimulcastLayer.NONE

    // If no peer owns the track id, the flags still change but nothing is reported.
    store.getPeerByTrackId(track.trackId)?.let {
        fireUpdates(listOf(SDKUpdate.Track(HMSTrackUpdate.TRACK_DEGRADED, track, it)))
    }
}
