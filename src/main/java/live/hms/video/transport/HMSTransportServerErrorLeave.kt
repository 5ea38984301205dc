/*
 * A suspending action that makes the transport leave, passing true to leave.
 */
package live.hms.video.transport

internal class HMSTransportServerErrorLeave(private val transport: HMSTransport) {
    suspend operator fun invoke() {
        transport.leave(true)
    }
}
