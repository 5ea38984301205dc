package live.hms.video.sdk.featureflags

/**
 * The feature flags the server enabled for this session, by their server names.
 */
class FeatureFlags(private val enabledFlags: Set<String>) {

    /**
     * An exact, case-sensitive match on the server name; an empty set turns every feature off.
     */
    fun isFeatureEnabled(feature: Features): Boolean = enabledFlags.contains(feature.serverName)
}
