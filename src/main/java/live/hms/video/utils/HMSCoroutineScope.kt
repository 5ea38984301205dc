package live.hms.video.utils

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlin.coroutines.CoroutineContext

/**
 * The scope the SDK's work runs in. Its coroutines run one at a time and start in the order they
 * were launched, so server messages, each launched as it arrives, are handled in the order they
 * came. It holds no Job (flowOn takes its context), so each launch is its own root and a failing
 * job does not cancel the others.
 */
@OptIn(ExperimentalCoroutinesApi::class)
object HMSCoroutineScope : CoroutineScope {
    /**
     * One-at-a-time applies only while a coroutine runs. At each suspension point the next queued
     * coroutine can run, so launched jobs can still interleave between suspensions.
     */
    override val coroutineContext: CoroutineContext =
        Dispatchers.Default.limitedParallelism(1) + exceptionSurfacer("HMSCoroutineScope")
}

/**
 * Logs an exception that a coroutine does not catch, with the tag of the code that launched it,
 * instead of letting it end the app.
 */
fun exceptionSurfacer(tag: String) = CoroutineExceptionHandler { _, throwable ->
    HMSLogger.e(tag, "Uncaught exception in coroutine: $throwable", throwable)
}
