package live.hms.video.connection.degredation

import android.util.Log
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.events.IDegradationAnalytics
import live.hms.video.sdk.managers.local.muteonphonecall.TrackStatus
import live.hms.video.utils.HMSCoroutineScope

class SubscribeDegradationAnalyticsGenerator(
    private val report: IDegradationAnalytics,
) : TrackStatus {
    private val TAG = "AnEvent"

    /**
     * Concurrent map because events, removals and call end may arrive from different threads.
     */
    private val degradedTracks = ConcurrentHashMap<String, DegradationEvent>(HashMap())

    suspend fun onCallEnded(time: Long = System.currentTimeMillis()) {
        Log.d(TAG, "Call ended")
        // Every open degradation is reported as hidden before the map is cleared, so no episode is
        // lost.
        degradedTracks.entries.forEach { event ->
            removeAndReportIfRequired(time, event.key, true)
        }
        degradedTracks.clear()
        // Suspends until the report is flushed, unlike flush(), which returns at once.
        flushBlocking()
    }

    fun trackRemoved(hmsTrackId: String, time: Long = System.currentTimeMillis()) {
        Log.d(TAG, "Track removed $hmsTrackId")
        removeAndReportIfRequired(time, hmsTrackId, true)
    }

    private suspend fun flushBlocking() = withContext(Dispatchers.Default) {
        Log.d(TAG, "Flush blocking")
        report.flush()
        Log.d(TAG, "Flush blocking complete")
    }

    fun flush() {
        HMSCoroutineScope.launch {
            Log.d(TAG, "Flush")
            report.flush()
        }
    }

    private fun removeAndReportIfRequired(
        eventTime: Long,
        trackId: String,
        hidden: Boolean,
    ) {
        degradedTracks.remove(trackId)?.let { lastEvent ->
            report.restoration(
                eventTime = eventTime,
                trackId = trackId,
                eventStartTime = lastEvent.eventStartTime,
                durationMillis = TimeUnit.SECONDS.toMillis(lastEvent.count),
                hidden = hidden,
            )
        }
    }

    fun event(
        eventTime: Long,
        isDegraded: Boolean,
        trackId: String,
    ) {
        Log.d(TAG, "Size: ${degradedTracks.size}, KnownTrack: ${degradedTracks.containsKey(trackId)}, isDegraded: $isDegraded")
        if (!degradedTracks.containsKey(trackId)) {
            if (isDegraded) {
                // if key doesn't exist and change is true, add key which starts with
                // 1L count indicating one entry being added
                degradedTracks[trackId] = DegradationEvent(eventTime, 1L)
                Log.d(TAG, "Size after adding: ${degradedTracks.size}")
            }
        } else {
            if (!isDegraded) { // false is when a track is restored from being degraded
                // when there is an existing key, this means it's been degraded before, in
                // this case, report the restoration and remove it from the map
                Log.d(TAG, "Size after removing: ${degradedTracks.size}")
                // hidden is false here because the track recovered on its own, unlike removal or
                // call end.
                removeAndReportIfRequired(eventTime, trackId, false)
            } else {
                // update the key's value when it is in a degraded state again
                degradedTracks[trackId]?.let { lastEvent ->
                    degradedTracks[trackId] = lastEvent.copy(count = lastEvent.count + 1L)
                    Log.d(TAG, "Size after updating: ${degradedTracks.size}")
                }
            }
        }
    }

    /**
     * Only removal matters; an added track is tracked once its first degraded event arrives.
     */
    override suspend fun trackStatusChanged(trackId: String, added: Boolean) {
        if (!added) {
            trackRemoved(trackId)
        }
    }
}
