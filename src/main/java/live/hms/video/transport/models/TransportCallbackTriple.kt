package live.hms.video.transport.models

import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.HMSAction

/**
 * A waiter on a renegotiation: completed when the negotiation it waits for ends.
 */
internal data class TransportCallbackTriple(
    val deferred: CompletableDeferred<Boolean>,
    val action: HMSAction
)
