/*
 * A callback that tells the transport observer that screen sharing has stopped.
 */
package live.hms.video.transport

internal class HMSTransportScreenShareStopped(private val observer: ITransportObserver): () -> Unit  {
    override fun invoke() {
        observer.onStopScreenshare()
    }
}
