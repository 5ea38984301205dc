package live.hms.video.sdk

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.hms.video.signal.init.NetworkHealth
import live.hms.video.signal.init.ScoreMap
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Measures the download speed with the file that the init config names, and turns it into a score
 * with the init config's score map.
 */
internal class SpeedTest {

    /**
     * Downloads for at most networkHealth.timeout ms; a download cut short by the timeout still
     * counts what arrived. Null when nothing arrived.
     */
    suspend fun getDownloadSpeedInKilobytesPerSecond(networkHealth: NetworkHealth): Double? =
        withContext(Dispatchers.IO) {
            // A new client for each test; callTimeout bounds the whole call, including reading the
            // body.
            val client = OkHttpClient.Builder()
                .callTimeout(networkHealth.timeout, TimeUnit.MILLISECONDS)
                .build()
            val request = Request.Builder().url(networkHealth.url).build()
            // Timing starts before the request, so connection setup counts against the speed.
            val start = System.nanoTime()
            var bytesRead = 0L
            try {
                // The status code is not checked; whatever body arrives is counted.
                client.newCall(request).execute().use { response ->
                    val source = response.body?.byteStream() ?: return@use
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = source.read(buffer)
                        if (read == -1) break
                        bytesRead += read
                    }
                }
            } catch (e: IOException) {
                // A timeout or a dropped connection ends the measurement with what arrived.
            }
            val seconds = (System.nanoTime() - start) / 1e9
            // Example: 512000 bytes in 2 s gives 512000 / 1024 / 2 = 250 KB/s.
            if (bytesRead == 0L || seconds <= 0) null else bytesRead / 1024.0 / seconds
        }

    /**
     * The score whose range holds the speed (low inclusive, high exclusive, no high meaning no
     * upper bound); -1 when the speed is unknown, 0 when no range holds it.
     */
    fun getSpeedTestScore(downloadSpeed: Double?, scoreMap: Map<Int, ScoreMap>): Int {
        downloadSpeed ?: return -1
        // Entries are tried in the map's iteration order, and the first match wins. Example: 250
        // with {3: 200 up to 500} gives 3.
        return scoreMap.entries.firstOrNull { (_, range) ->
            downloadSpeed >= range.low && (range.high == null || downloadSpeed < range.high)
        }?.key ?: 0
    }
}
