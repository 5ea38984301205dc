/*
 * Holds the single default Gson instance used for the init call, JSON-RPC requests and token
 * decoding.
 */
package live.hms.video.utils

import com.google.gson.Gson

object GsonUtils {
    val gson: Gson = Gson()
}
