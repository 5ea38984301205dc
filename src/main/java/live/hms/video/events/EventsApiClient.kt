package live.hms.video.events

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.hms.video.database.entity.AnalyticsEntityModel
import live.hms.video.utils.HMSAgentOs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends stored analytics events over HTTP to the URL in the system property [ENDPOINT_PROPERTY],
 * read at each send; unset, nothing is sent.
 */
internal object EventsApiClient {
    const val ENDPOINT_PROPERTY = "live.hms.video.analytics.endpoint"

    /**
     * Built on the first send, and only when the endpoint property is set.
     */
    private val client by lazy { OkHttpClient() }
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * POSTs the event as JSON with its own token; true when the server accepted it.
     */
    suspend fun reportAnalyticsEvent(analyticsEntityModel: AnalyticsEntityModel, hmsAgentOs: HMSAgentOs): Boolean {
        val url = System.getProperty(ENDPOINT_PROPERTY) ?: return false
        // The agent is set on the stored model itself, so it is also part of the JSON body.
        analyticsEntityModel.agent = hmsAgentOs.getUserAgent()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${analyticsEntityModel.token}")
            .header("User-Agent", analyticsEntityModel.agent)
            .post(gson.toJson(analyticsEntityModel).toRequestBody(jsonType))
            .build()
        return withContext(Dispatchers.IO) {
            try {
                // use closes the response; only a 2xx status counts as accepted.
                client.newCall(request).execute().use { it.isSuccessful }
            } catch (e: IOException) {
                // Only IOException is caught here; any other exception reaches the caller.
                false
            }
        }
    }
}
