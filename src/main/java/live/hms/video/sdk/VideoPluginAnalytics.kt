/*
 * Both the start and error callbacks just call flush on the analytics events service they were
 * given.
 */
package live.hms.video.sdk

import live.hms.video.events.AnalyticsEventsService

class VideoPluginAnalytics(private val analyticsEventsService: AnalyticsEventsService) {

    fun onError() {
        analyticsEventsService.flush()
    }

    fun onStart() {
        analyticsEventsService.flush()
    }
}
