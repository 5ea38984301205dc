/*
 * A suspending connect step that runs the transport's internal connect and hands the resulting
 * init config back to the caller through a shared reference holder.
 */
package live.hms.video.transport

import kotlin.jvm.internal.Ref
import live.hms.video.signal.init.InitConfig

internal class HMSTransportConnectConfigTask(
    private val configRef: Ref.ObjectRef<InitConfig>,
    private val transport: HMSTransport,
    private val token: String,
    private val endpoint: String,
    private val peerId: String
) {
    suspend operator fun invoke(): Boolean {
        configRef.element = transport.internalConnect(token, endpoint, peerId)
        // Reached only if the connect returns, so true means the config was stored.
        return true
    }
}
