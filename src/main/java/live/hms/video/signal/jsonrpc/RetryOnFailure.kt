/*
 * Decides whether a failed call should be retried: when the error is retryable and fewer than two
 * attempts have been made, it records the next attempt number, waits a scheduled delay, then
 * returns true.
 */
package live.hms.video.signal.jsonrpc

import kotlinx.coroutines.delay
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.IRetryAttemptTracking
import live.hms.video.transport.RetryScheduler
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSUtils

internal suspend fun retryOnFailure(
    cause: Throwable,
    attempt: Long,
    retryAttemptTracking: IRetryAttemptTracking?,
    eventType: EVENT_TYPE?
): Boolean {
    HMSLogger.d("JsonRPCSignal", "schedule: retry retry count $attempt and error reason ${cause.message ?: ""}")
    // Attempts 0 and 1 may retry; attempt 2 or later returns false at once.
    return if (HMSUtils.shouldRetry(cause as Exception) && attempt < 2L) {
        if (retryAttemptTracking != null && eventType != null) {
            retryAttemptTracking.numberedValue(eventType, attempt + 1)
        }
        val delayInMillis = RetryScheduler.getDelayForCategory(TransportFailureCategory.JoinAPIFailed)
        delay(delayInMillis)
        true
    } else {
        false
    }
}
