/*
 * Fetches the init config on the IO dispatcher and turns each failure it checks for into an SDK
 * error tagged with the INIT action: an endpoint that does not parse as a URL, an I/O failure
 * during the call, a status outside 2xx, and a body that Gson rejects or reads as null.
 */
package live.hms.video.signal.init

import com.google.gson.JsonParseException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.hms.video.error.ErrorFactory
import live.hms.video.factories.OkHttpFactory
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSAgentOs
import live.hms.video.utils.HMSLogger
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * The init call: `GET <endpoint>?<user agent>` with the token as a bearer token. Its JSON
 * answer is the [InitConfig].
 */
internal object InitService {
    private const val TAG = "InitService"

    suspend fun fetchInitConfig(
        token: String,
        agentOs: HMSAgentOs,
        endpoint: String
    ): InitConfig = withContext(Dispatchers.IO) {
        val url = endpoint.toHttpUrlOrNull() ?: throw ErrorFactory.InitAPIErrors.InvalidEndpointURL(
            ErrorFactory.Action.INIT,
            "Invalid init endpoint: $endpoint"
        )
        val query = listOfNotNull(url.encodedQuery, agentOs.getUserAgentUrlEncoded()).joinToString("&")
        val request = Request.Builder()
            .url(url.newBuilder().encodedQuery(query).build())
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        HMSLogger.d(TAG, "fetchInitConfig: GET $url")

        val (code, body) = try {
            // use closes the response once its code and body are read, and a missing body becomes
            // an empty string.
            OkHttpFactory.client.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (ex: IOException) {
            throw ErrorFactory.InitAPIErrors.EndpointUnreachable(
                ErrorFactory.Action.INIT,
                ex.message ?: "Init endpoint not reachable",
                ex,
                hashMapOf("endpoint" to endpoint)
            )
        }
        if (code !in 200..299) {
            throw ErrorFactory.InitAPIErrors.HTTPError(
                code,
                ErrorFactory.Action.INIT,
                body,
                params = hashMapOf("endpoint" to endpoint, "response_code" to code)
            )
        }
        try {
            // Gson returns null for an empty body, so that case is also turned into a parse
            // failure and reported with the body.
            GsonUtils.gson.fromJson(body, InitConfig::class.java)
                ?: throw JsonParseException("Empty init response")
        } catch (ex: JsonParseException) {
            throw ErrorFactory.GenericErrors.JsonParsingFailed(
                ErrorFactory.Action.INIT,
                body,
                ex.message ?: "",
                ex
            )
        }
    }
}
