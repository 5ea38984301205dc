/*
 * Runs a task and emits its result to the collector, first suspending until any active dependency
 * tied to the given failure category completes.
 */
package live.hms.video.signal.jsonrpc

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector
import live.hms.video.transport.models.TransportFailureCategory

// Looks up a pending dependency for the given failure category, if any.
internal typealias DependencyCheck = suspend (TransportFailureCategory) -> CompletableDeferred<Long>?

internal suspend inline fun <T> FlowCollector<T>.emitWithRetryResult(
    tfcDependency: TransportFailureCategory?,
    noinline dependencyCheck: DependencyCheck,
    task: suspend () -> T,
) {
    if (tfcDependency != null) {
        val deferred = dependencyCheck(tfcDependency)
        // A null or already finished deferred means nothing to wait for, so the task runs at once.
        if (deferred?.isActive == true) {
            deferred.await()
            this.emit(task())
        } else {
            this.emit(task())
        }
    } else {
        this.emit(task())
    }
}
