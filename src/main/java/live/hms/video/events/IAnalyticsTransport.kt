package live.hms.video.events

/**
 * A connection that can carry analytics events to the server.
 */
interface IAnalyticsTransport {
    /**
     * May throw; AnalyticsEventsService then stores the event to send it later.
     */
    fun event(event: AnalyticsEvent)
}
