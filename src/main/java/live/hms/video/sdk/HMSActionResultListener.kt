package live.hms.video.sdk

/**
 * The result of an action: onSuccess once it is done, or onError.
 */
interface HMSActionResultListener : IErrorListener {

    /**
     * Takes no arguments; a failed action calls the inherited onError instead.
     */
    fun onSuccess()
}
