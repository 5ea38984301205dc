/*
 * A suspending block, run with a CoroutineScope receiver, that turns a server error message into a
 * websocket server error and reports it to the signal's observer.
 */
package live.hms.video.signal.jsonrpc

import kotlinx.coroutines.CoroutineScope

import live.hms.video.error.ErrorFactory
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.signal.jsonrpc.models.HMSParams

internal class JSONRpcSignalOnMessageError(val params: HMSParams, val jsonRpcSignal: JSONRpcSignal, val method : HMSSignalMethod) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(p1: CoroutineScope) {
        // params must be an HMSParams.OnError, or the cast throws ClassCastException before the
        // observer is reached.
        jsonRpcSignal.observer.onServerError((params as HMSParams.OnError).let{
            // The error combines the server's code and message with the action derived from the
            // method that failed.
            ErrorFactory.WebsocketMethodErrors.ServerErrors(
                it.code,
                method.toErrorAction(),
                it.message)
        })
    }

}
