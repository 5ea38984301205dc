/*
 * Forwards each failure category to the signal events observer and returns whatever deferred it
 * holds.
 */
package live.hms.video.signal.jsonrpc

import kotlinx.coroutines.CompletableDeferred
import live.hms.video.signal.ISignalEventsObserver
import live.hms.video.transport.models.TransportFailureCategory

internal class StopHlsStreamingDependencyCheck(
    private val observer: ISignalEventsObserver
) : DependencyCheck {
    /**
     * An active result makes the caller wait before emitting.
     */
    override suspend fun invoke(category: TransportFailureCategory): CompletableDeferred<Long>? =
        observer.getDependency(category)
}
