/*
 * Pairs a framework agent type with two optional version strings, both null by default.
 */
package live.hms.video.sdk.models

import live.hms.video.events.AgentType

data class FrameworkInfo(val framework: AgentType, val frameworkSdkVersion: String? = null, val frameworkVersion: String? = null)
