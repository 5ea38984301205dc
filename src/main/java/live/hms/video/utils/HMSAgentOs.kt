package live.hms.video.utils

import android.os.Build
import live.hms.video.sdk.SignatureChecker
import live.hms.video.sdk.models.FrameworkInfo
import java.net.URLEncoder

/**
 * Describes this client (platform, device, framework, app signature) to the server.
 */
class HMSAgentOs internal constructor(
    private val frameworkInfo: FrameworkInfo,
    private val signatureChecker: SignatureChecker
) {

    /**
     * "key:value" pairs joined with ";"; pairs without a value are left out.
     */
    fun getUserAgent(): String = listOf(
        "os" to "android",
        "os_version" to Build.VERSION.RELEASE,
        "device_model" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "framework" to frameworkInfo.framework.serverName,
        "framework_version" to frameworkInfo.frameworkVersion,
        "framework_sdk_version" to frameworkInfo.frameworkSdkVersion,
        "app_signature" to signatureChecker.getSignature()
    ).filter { it.second != null }.joinToString(";") { "${it.first}:${it.second}" }

    /**
     * The user agent as a URL query parameter, "user_agent=<url encoded>".
     */
    fun getUserAgentUrlEncoded(): String = "user_agent=" + URLEncoder.encode(getUserAgent(), "UTF-8")
}
