package live.hms.video.transport

import live.hms.video.sdk.models.HMSConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Whether the session runs against a QA deployment (an init endpoint whose host starts with
 * "qa"); analytics read it each time they send.
 */
class IsQaLink(@Volatile private var isQa: Boolean = false) {

    fun isQa(): Boolean = isQa

    fun updateIsQaLink(config: HMSConfig) {
        // An endpoint that does not parse as an http or https URL counts as not QA.
        isQa = config.initEndpoint.toHttpUrlOrNull()?.host?.startsWith("qa") == true
    }
}
