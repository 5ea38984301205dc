package live.hms.video.transport

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSLogger

/**
 * Repeats a recovery task after a failure until it succeeds or the time allowed runs out.
 * One retry runs per failure category; while it runs, [getDependency] gives a deferred that
 * completes (with the time it took) when it ends, so signal calls can wait for it.
 */
internal class RetryScheduler(
    private val analyticsEventsService: AnalyticsEventsService,
    private val onStateChange: (TransportState, HMSException?) -> Unit
) {
    /**
     * Whether the retries belong to a preview or a join; reported with the disconnect event.
     */
    var state: RetrySchedulerState = RetrySchedulerState.PREVIEW

    /**
     * At most one entry per category. It lives from the start of schedule until that call ends or
     * reset() runs.
     */
    private val inProgress = ConcurrentHashMap<TransportFailureCategory, CompletableDeferred<Long>>()

    // Bumped by reset(), so that retries scheduled before it stop without running their task again
    @Volatile
    private var generation = 0

    fun getDependency(category: TransportFailureCategory): CompletableDeferred<Long>? =
        inProgress[category]

    /**
     * Runs [task] after a delay, again and again, until it returns true or [maxScheduleTime] ms
     * have passed. With [changeState], Reconnecting is reported first, then Joined on success or
     * Failed when time runs out; without it, the last error is thrown when time runs out.
     * Returns the number of attempts made.
     */
    suspend fun schedule(
        category: TransportFailureCategory,
        error: HMSException,
        changeState: Boolean,
        task: suspend () -> Boolean,
        maxScheduleTime: Long = MAX_SCHEDULE_TIME_MS
    ): Int {
        val dependency = CompletableDeferred<Long>()
        // putIfAbsent checks and claims the slot atomically, so two failures of one category start
        // a single loop. The second call returns 0 at once without waiting.
        if (inProgress.putIfAbsent(category, dependency) != null) {
            HMSLogger.d(TAG, "schedule: a retry for $category is already running")
            return 0
        }
        // Read after the slot is claimed, so any reset() from here on ends this loop at its next
        // check.
        val startGeneration = generation
        HMSLogger.w(TAG, "schedule: $category [changeState=$changeState] after ${error.description}")

        // Sent once per schedule call that wins the slot, before any attempt.
        analyticsEventsService.queue(AnalyticsEventFactory.disconnect(error, state)).flush()
        if (changeState) {
            onStateChange(TransportState.Reconnecting, error)
        }

        val startedAt = System.currentTimeMillis()
        var lastError = error
        var attempts = 0
        // Time is tested only before each delay, so the last attempt can start past the limit. For
        // example, at 59.5 s with a 1 s delay, one more attempt starts at 60.5 s.
        while (System.currentTimeMillis() - startedAt < maxScheduleTime) {
            delay(getDelayForCategory(category))
            // Tested both after the delay and after the task, so a reset during either stops the
            // loop without acting on its result.
            if (generation != startGeneration) break
            attempts++
            val succeeded = try {
                // Only an HMSException counts as a failed attempt; other throwables, cancellation
                // included, leave schedule.
                task()
            } catch (ex: HMSException) {
                HMSLogger.w(TAG, "schedule: $category attempt $attempts failed :: ${ex.description}")
                lastError = ex
                false
            }
            if (generation != startGeneration) break
            if (succeeded) {
                // remove(key, value) drops only this call's entry, so it cannot remove one that a
                // later schedule added after a reset.
                inProgress.remove(category, dependency)
                // The entry is removed before completing, so a woken waiter that fails again can
                // start a new retry instead of finding this one still running.
                dependency.complete(System.currentTimeMillis() - startedAt)
                HMSLogger.d(TAG, "schedule: $category recovered after $attempts attempts")
                if (changeState) {
                    onStateChange(TransportState.Joined, null)
                }
                return attempts
            }
        }

        inProgress.remove(category, dependency)
        // Waiters get the last error rather than a timeout. After a reset the deferred is already
        // cancelled, so this has no effect.
        dependency.completeExceptionally(lastError)
        if (generation != startGeneration) {
            HMSLogger.d(TAG, "schedule: $category dropped by reset")
            return attempts
        }
        HMSLogger.e(TAG, "schedule: $category gave up after $attempts attempts")
        // Without changeState, the caller gets the error and no Failed state is reported.
        if (!changeState) {
            throw lastError
        }
        onStateChange(TransportState.Failed, lastError)
        return attempts
    }

    /**
     * Stops every running retry: they run their task no more, and waiters on their dependency are
     * cancelled.
     */
    fun reset() {
        // Loops still inside delay or task are not stopped at once; they see the new generation at
        // their next check.
        generation++
        inProgress.values.forEach { it.cancel() }
        // Once cleared, a schedule right after reset can claim a category even while the old loop
        // is still finishing.
        inProgress.clear()
    }

    companion object {
        private const val TAG = "RetryScheduler"
        private const val MAX_SCHEDULE_TIME_MS = 60_000L

        /**
         * The wait before each attempt.
         */
        fun getDelayForCategory(category: TransportFailureCategory): Long = when (category) {
            // With no else branch, a new category fails to compile until it gets a delay. At 500
            // ms, at most 120 join attempts fit in the default 60 s, against 60 for the others.
            TransportFailureCategory.JoinAPIFailed -> 500L
            TransportFailureCategory.SignalDisconnect,
            TransportFailureCategory.PublishIceConnectionFailed,
            TransportFailureCategory.SubscribeIceConnectionFailed -> 1_000L
        }
    }
}
