package live.hms.video.factories

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The one OkHttpClient of the SDK's signalling: the init call and the WebSocket.
 */
internal object OkHttpFactory {

    /**
     * Lazy and shared, so the init call and the WebSocket use one connection pool.
     */
    val client: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    fun makeWebSocket(url: String, listener: WebSocketListener): WebSocket =
        client.newWebSocket(Request.Builder().url(url).build(), listener)
}
