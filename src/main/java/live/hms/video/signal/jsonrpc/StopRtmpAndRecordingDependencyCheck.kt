/*
 * Implements the dependency check by passing the category straight to the signal events observer.
 */
package live.hms.video.signal.jsonrpc

import kotlinx.coroutines.CompletableDeferred
import live.hms.video.signal.ISignalEventsObserver
import live.hms.video.transport.models.TransportFailureCategory

internal class StopRtmpAndRecordingDependencyCheck(
    private val observer: ISignalEventsObserver
) : DependencyCheck {
    /**
     * Nothing is cached here, so each call sees the observer's current deferred.
     */
    override suspend fun invoke(category: TransportFailureCategory): CompletableDeferred<Long>? =
        observer.getDependency(category)
}
