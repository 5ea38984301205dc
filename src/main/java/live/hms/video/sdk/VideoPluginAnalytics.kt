package live.hms.video.sdk

import live.hms.video.events.AnalyticsEventsService
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

class VideoPluginAnalytics {

    private lateinit var level: HMSAnalyticsEventLevel

    private val analyticsEventsService: AnalyticsEventsService = AnalyticsEventsService(level)


    /**
     * Both lifecycle callbacks push out any queued analytics events immediately instead of
     * waiting.
     */
    fun onError() {
        analyticsEventsService.flush()
    }

    fun onStart() {
        analyticsEventsService.flush()
    }
}
