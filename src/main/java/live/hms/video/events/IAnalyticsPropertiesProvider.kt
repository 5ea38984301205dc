package live.hms.video.events

/**
 * Something that describes itself as analytics event properties.
 */
interface IAnalyticsPropertiesProvider {
    fun toAnalyticsProperties(): HashMap<String, Any>
}
