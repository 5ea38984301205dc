package live.hms.video.sdk

/**
 * Errors arrive through the inherited IErrorListener callbacks.
 */
interface HMSSessionMetadataListener : IErrorListener{

    /**
     * Session metadata fetch successful
     *
     * @param sessionMetadata session metadata in string format
     */
    fun onSuccess(sessionMetadata: String?)
}
