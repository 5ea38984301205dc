/*
 * Gives every signal socket listener a log line for open, text message, failure and close;
 * subclasses keep these lines only when their overrides call super.
 */
package live.hms.video.signal.jsonrpc

import live.hms.video.utils.HMSLogger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Logs the WebSocket's events; subclasses handle them.
 */
abstract class HMSWebSocketListener : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        HMSLogger.d(TAG, "onOpen: [response=$response]")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Logs the full message text at verbose level, so it shows only when the logger level is
        // VERBOSE.
        HMSLogger.v(TAG, "onMessage: [size=${text.length}] $text")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        HMSLogger.e(TAG, "onFailure: [response=$response] ${t.message}", t)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        HMSLogger.d(TAG, "onClosed: [code=$code] $reason")
    }

    companion object {
        private const val TAG = "HMSWebSocketListener"
    }
}
