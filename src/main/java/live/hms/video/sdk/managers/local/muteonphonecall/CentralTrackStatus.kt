package live.hms.video.sdk.managers.local.muteonphonecall

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import live.hms.video.media.tracks.HMSRemoteVideoTrack

/**
 * The one place remote video tracks report that they are shown or hidden: it tells the listening
 * [TrackStatus] and emits each change to the subscribe degradation, which decides whether a newly
 * shown track may play.
 */
class CentralTrackStatus(
    private val trackStatus: TrackStatus,
    private val isSubscribeDegradationActive: () -> Boolean,
) {
    data class TrackInfo(
        val id: Long,
        val track: HMSRemoteVideoTrack,
        val added: Boolean,
    )

    /**
     * Ids rise from 1 with each change, so repeated changes of the same track give unequal
     * TrackInfo values.
     */
    private val ids = AtomicLong()
    /**
     * No replay and no buffer: emit waits until every current collector takes the value, and with
     * no collector the value is lost.
     */
    private val _emitter = MutableSharedFlow<TrackInfo>()
    val emitter: SharedFlow<TrackInfo> = _emitter.asSharedFlow()

    /**
     * Called when a sink is added to (added = true) or removed from a remote video track. Returns
     * whether client side subscribe degradation is active, in which case the degradation, not the
     * track, decides whether its video is turned on.
     */
    suspend fun sinkStateChanged(added: Boolean, track: HMSRemoteVideoTrack): Boolean {
        /**
         * The listener hears of the change before the degradation does.
         */
        trackStatus.trackStatusChanged(track.trackId, added)
        _emitter.emit(TrackInfo(ids.incrementAndGet(), track, added))
        /**
         * Read after the emission, so it reflects any state the collectors changed.
         */
        return isSubscribeDegradationActive()
    }
}
