package live.hms.video.sdk

import live.hms.video.sdk.models.HMSMessage

/**
 * The result of sending a message: the message as sent, or onError.
 */
interface HMSMessageResultListener : IErrorListener {

    /**
     * Receives the message as sent; a failure goes to the inherited onError.
     */
    fun onSuccess(hmsMessage: HMSMessage)
}
