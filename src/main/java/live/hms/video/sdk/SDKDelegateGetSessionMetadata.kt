/*
 * Fetches session metadata through the delegate's transport layer and hands it to a listener.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException

internal class SDKDelegateGetSessionMetadata(
    private val hmsSessionMetadataListener: HMSSessionMetadataListener,
    private val sdkDelegate: SDKDelegate
) {
    public suspend operator fun invoke() {
        try {
            val data = sdkDelegate.transportLayer.getSessionMetadata()
            // Only the inner data field of the response reaches the listener.
            hmsSessionMetadataListener.onSuccess(data.data)
        } catch (ex: HMSException) {
            // Only HMSException is caught, so other exceptions propagate to the caller.
            hmsSessionMetadataListener.onError(ex)
        }

    }
}
