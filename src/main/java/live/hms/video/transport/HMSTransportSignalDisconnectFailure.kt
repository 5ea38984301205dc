/*
 * A suspending action that reports a signal disconnect to the transport's retry scheduler, handing
 * over the failing exception, a true flag and the transport's signal-disconnect retry task.
 */
package live.hms.video.transport

import live.hms.video.error.HMSException
import live.hms.video.transport.models.TransportFailureCategory

internal class HMSTransportSignalDisconnectFailure(private val transport: HMSTransport, private val exception: HMSException) {
    suspend operator fun invoke() {
        // The delay argument is left at its default
        transport.retryScheduler.schedule(
            TransportFailureCategory.SignalDisconnect,
            exception,
            true,
            transport.retrySignalDisconnectTask,
        )
    }
}
