/*
 * Delegates the dependency lookup to the signal events observer, keyed by failure category.
 */
package live.hms.video.signal.jsonrpc

import kotlinx.coroutines.CompletableDeferred
import live.hms.video.signal.ISignalEventsObserver
import live.hms.video.transport.models.TransportFailureCategory

internal class StartRtmpOrRecordingDependencyCheck(
    private val observer: ISignalEventsObserver
) : DependencyCheck {
    /**
     * A null result lets emitWithRetryResult run its task without waiting.
     */
    override suspend fun invoke(category: TransportFailureCategory): CompletableDeferred<Long>? =
        observer.getDependency(category)
}
