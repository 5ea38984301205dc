/*
 * Adapts an IsQaLink into a no-argument function that returns its QA flag.
 */
package live.hms.video.transport

internal class HMSTransportAnalyticsIsQa(private val isQaLink:IsQaLink): Function0<Boolean> {
    override fun invoke(): Boolean { return isQaLink.isQa() }
}
