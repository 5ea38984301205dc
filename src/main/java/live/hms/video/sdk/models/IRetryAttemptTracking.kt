/*
 * Contract for storing a numeric value against an event type through a suspend call.
 */
package live.hms.video.sdk.models

interface IRetryAttemptTracking {

    suspend fun numberedValue(eventType: EVENT_TYPE, times : Long)

}
