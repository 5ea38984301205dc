/*
 * A callback that tells the transport observer that audio sharing has stopped.
 */
package live.hms.video.transport

internal class HMSTransportAudioShareStopped(
    private val observer: ITransportObserver
) : () -> Unit  {
    override fun invoke() {
        observer.onStopAudioshare()
    }
}
