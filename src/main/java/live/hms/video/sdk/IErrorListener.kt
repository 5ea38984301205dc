package live.hms.video.sdk

import live.hms.video.error.HMSException

/**
 * Receives the errors of an SDK call or session.
 */
interface IErrorListener {

    /**
     * Every listener inherits this, so all calls and sessions report failures through this one
     * method.
     */
    fun onError(error: HMSException)
}
