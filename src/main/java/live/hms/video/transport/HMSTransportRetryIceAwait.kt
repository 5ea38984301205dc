/*
 * Suspends until the given deferred completes, then returns its Boolean result.
 */
package live.hms.video.transport

import kotlinx.coroutines.CompletableDeferred

internal class HMSTransportRetryIceAwait(private val deferred:CompletableDeferred<Boolean>) {
    suspend operator fun invoke(): Boolean {
        return deferred.await()
    }
}
