/*
 * Keeps one concurrent map shared by all timing calls: start stores a timestamp under an event
 * type, end swaps it for the elapsed milliseconds, and numberedValue writes a raw number.
 * flushJoin takes the join duration out, sends the remaining entries with it as a join status
 * event, and then empties the map. Preview timing runs beside this: startPreview must come first,
 * then firePreviewPerformanceMeasurementEvent sends a snapshot of the map. close resets the
 * preview flag and the map.
 */
package live.hms.video.sdk.models

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.withContext

import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

// Measures timings of join and preview attempts and sends them as analytics events
class PerformanceMeasurement(private var analyticsEventsService: AnalyticsEventsService): Closeable, IRetryAttemptTracking {

    /**
     * Values mean different things by stage: a start timestamp, an elapsed duration, or a value
     * set by numberedValue.
     */
    private val eventMap = ConcurrentHashMap<String, Long>()

    private var previewStartTime :Long = 0
    /**
     * Set by startPreview and reported in the join event; only close resets it, because flushJoin
     * leaves it in place.
     */
    private var isPreviewCalled: Boolean = false

    internal fun start(eventType: EVENT_TYPE) {
        val eventName = eventType.value
        eventMap[eventName] = System.currentTimeMillis()
    }

    internal fun end(eventType: EVENT_TYPE): PerformanceMeasurement {
        val eventName = eventType.value
        val endTime = System.currentTimeMillis()
        val startTime = try {
            eventMap[eventName]
        } catch (ex: NullPointerException) {
            null
        }
        // Only a stored start timestamp (not an already computed duration) gets ended
        if (startTime != null && startTime - 1000000000 > 0) {
            // Example: a start of 5,000,000,000 and an end of 5,000,000,300 store 300; a second
            // end then reads 300, fails the check and only logs.
            eventMap[eventName] = (endTime - startTime)
        } else
            HMSLogger.e("PerformanceJoinEvents", "Error recording ending ${eventType}")
        return this
    }

    override suspend fun numberedValue(eventType: EVENT_TYPE, times: Long) {
        eventMap[eventType.value] = times
    }

    internal suspend fun flushJoin(success: Boolean) {
        withContext(HMSCoroutineScope.coroutineContext) {
            val eventType = EVENT_TYPE.JOIN_CALL
            val joinProperties = "time"

            var performance: Long? = null
            try {
                performance = eventMap.remove(eventType.value)
            } catch (e: NullPointerException) {
                // treated as missing
            }
            val wasPreviewCalled = isPreviewCalled

            if (performance != null) {
                // Make a copy of the global properties, and add the "time" property
                val properties = HashMap<String, Any>(eventMap)
                // The duration goes in as a string, while the entries copied from the map keep
                // their Long values.
                properties[joinProperties] = performance.toString()
                properties["is_preview_called"] = wasPreviewCalled
                HMSLogger.d("PerformanceJoinEvents", "Sending event: $performance ${properties}")

                // The event map gets consumed.
                val analyticsEvent =
                    AnalyticsEventFactory.joinStatusEvent(success, properties)
                analyticsEventsService.queue(analyticsEvent).flush()
            } else {
                HMSLogger.e(
                    "PerformanceJoinEvents",
                    "Throwing away a flush since the measurement was wrong by not having a time at all"
                )
            }

            // Runs whether or not an event was sent, so the next attempt starts from an empty map.
            eventMap.clear()
        }
    }

    internal fun startPreview() {
        previewStartTime = System.currentTimeMillis()
        isPreviewCalled = true
    }

    internal fun firePreviewPerformanceMeasurementEvent(eventSuccessful : Boolean){
        val previewResultTimeProp = "time"
        // This entry stays in the shared map; a later flushJoin overwrites it in its own copy with
        // the join duration.
        eventMap[previewResultTimeProp] = System.currentTimeMillis() - previewStartTime

        val event = AnalyticsEventFactory.previewStatusEvent(
            eventSuccessful,
            HashMap(eventMap)
        )

        analyticsEventsService.queue(event).flush()
        HMSLogger.d("PerformanceJoinEvents","Fire preview measurement: $event")
    }

    override fun close() {
        isPreviewCalled = false
        eventMap.clear()
    }

}
