/*
 * Builds AnalyticsEvent values for join, preview, connection, publish and subscribe failures,
 * performance stats, video degradation and audio routing, each with a fixed event name and level.
 * Properties come from an error's or stats provider's toAnalyticsProperties, from a caller map
 * copied into a new HashMap, or from hashMapOf with timestamps and flags mostly turned into
 * strings. Every builder here passes includeInOtlpPayload = false. The functions keep no state and
 * can be called in any order. A missing downlink speed in the preview network quality event is
 * sent as the text "null", so that value may be a Double or a String.
 */
package live.hms.video.events

import java.util.Date
import java.util.HashMap

import live.hms.video.audio.HMSAudioManager
import live.hms.video.error.HMSException
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.enums.RetrySchedulerState

object AnalyticsEventFactory {

    /**
     * Property keys for the join failure timestamps; only join uses them.
     */
    private const val  cRespondedAt = "responded_at"
    private const val  cRequestedAt = "requested_at"

    // disconnected
    fun disconnect(
        error: HMSException,
        source: RetrySchedulerState
    ) = AnalyticsEvent(
        name = "disconnected",
        level = HMSAnalyticsEventLevel.ERROR,
        includeInOtlpPayload = false,
        properties =  error.toAnalyticsProperties().apply {
            // Adds the scheduler's current state under transport_state to the map returned by the
            // error, so the event records which transport state was current at the disconnect.
            put("transport_state", source.currentState)
        }
    )

    // join.failed
    fun join(
        requestedAt: Date,
        respondedAt: Date,
        error: HMSException
    ) =  AnalyticsEvent(
        name = "join.failed",
        level = HMSAnalyticsEventLevel.ERROR,
        includeInOtlpPayload = false,
        properties = hashMapOf<String, Any>(
            cRespondedAt to respondedAt.time.toString(),
            cRequestedAt to requestedAt.time.toString()
        ).apply {
            // Error properties go in after the timestamps, so an error key named responded_at or
            // requested_at would replace that timestamp. Times are epoch milliseconds as text,
            // e.g. a Date whose time is 1700 gives "1700".
            putAll(error.toAnalyticsProperties())
        }
    )

    // publish.failed
    fun publishFail(error: HMSException) = AnalyticsEvent(
        name = "publish.failed",
        level = HMSAnalyticsEventLevel.ERROR,
        includeInOtlpPayload = false,
        properties = error.toAnalyticsProperties(),
        )


    // audiopresence.failed
    fun audioPublishFail(error: HMSException) = AnalyticsEvent(
        name = "audiopresence.failed",
        level = HMSAnalyticsEventLevel.ERROR,
        includeInOtlpPayload = false,
        properties = error.toAnalyticsProperties(),
    )

    // videopresence.failed
    fun videoPublishFail(error: HMSException) = AnalyticsEvent(
        name = "videopresence.failed",
        level = HMSAnalyticsEventLevel.ERROR,
        includeInOtlpPayload = false,
        properties = error.toAnalyticsProperties(),
    )

    // subscribe.failed
    fun subscribeFail(error: HMSException) = AnalyticsEvent(
        name = "subscribe.failed",
        level = HMSAnalyticsEventLevel.ERROR,
        includeInOtlpPayload = false,
        properties = error.toAnalyticsProperties(),
    )

    // connect.failed
    fun connect(error: HMSException, source: RetrySchedulerState)=
        AnalyticsEvent(
            name = "connect.failed",
            level = HMSAnalyticsEventLevel.ERROR,
            includeInOtlpPayload = false,
            properties = error.toAnalyticsProperties().apply {
                // Uses the same transport_state key as disconnect, so both events carry the
                // scheduler state under one key.
                put("transport_state", source.currentState)
            }
        )

    // perf.networkquality.preview
    fun networkQualityInPreviewResults(score: Int, speedKilobytesPerSecond: Double?) =
        AnalyticsEvent(
            "perf.networkquality.preview",
            level = HMSAnalyticsEventLevel.INFO,
            includeInOtlpPayload = false,
            properties = hashMapOf(
                "score" to score,
                "downLink" to (speedKilobytesPerSecond ?: "null")
            )
        )

    // perf.stats
    fun performance(stats: IAnalyticsPropertiesProvider): AnalyticsEvent {
        // Properties come wholly from the provider; rtcStats builds the same shape under a
        // different event name.
        return AnalyticsEvent(
            name = "perf.stats",
            level = HMSAnalyticsEventLevel.INFO,
            includeInOtlpPayload = false,
            properties = stats.toAnalyticsProperties()
        )
    }

    // rtc.stats
    fun rtcStats(stats: IAnalyticsPropertiesProvider): AnalyticsEvent {
        return AnalyticsEvent(
            name = "rtc.stats",
            level = HMSAnalyticsEventLevel.INFO,
            includeInOtlpPayload = false,
            properties = stats.toAnalyticsProperties()
        )
    }

    /**
     * Marks the start of a degraded track, with the time sent as text under degradedAt.
     */
    fun degradation(
        eventTime: Long,
        trackId: String
    ) = AnalyticsEvent(
        name = "video.degradation.stats",
        level = HMSAnalyticsEventLevel.ERROR,
        includeInOtlpPayload = false,
        properties = hashMapOf(
            "trackID" to trackId,
            "degradedAt" to eventTime.toString()
        )
    )

    /**
     * Shares its event name with degradation, so the two are told apart only by recoveredAt,
     * duration and hidden being present. All numbers and the flag go out as strings, e.g. hidden
     * true becomes "true".
     */
    fun restoration(
        eventTime: Long,
        trackId: String,
        degradedAt: Long,
        durationDegraded: Long,
        hidden: Boolean
        ) = AnalyticsEvent(
            name = "video.degradation.stats",
            level = HMSAnalyticsEventLevel.ERROR,
            includeInOtlpPayload = false,
            properties = hashMapOf(
                "trackID" to trackId,
                "recoveredAt" to eventTime.toString(),
                "degradedAt" to degradedAt.toString(),
                "duration" to durationDegraded.toString(),
                "hidden" to hidden.toString()
            )
    )

    /**
     * The flag picks the focus label: true gives "legacy", false gives "8.0-focus".
     */
    fun audioFocusStarted(
        eventTime: Long,
        isLegacyAudioFocus: Boolean
    ) = AnalyticsEvent(
        name = "audio.focus.type",
        level = HMSAnalyticsEventLevel.INFO,
        includeInOtlpPayload = false,
        properties = hashMapOf(
            "time" to eventTime.toString(),
            "focus" to (if(isLegacyAudioFocus) "legacy" else "8.0-focus" )
        )
    )

    /**
     * The when is used as a value, so it must cover every AudioDevice constant; adding a constant
     * stops this from compiling until it is mapped to a label.
     */
    fun selectedAudioDevice(selectedDevice: HMSAudioManager.AudioDevice) = AnalyticsEvent(
        name = "audio.stats",
        level = HMSAnalyticsEventLevel.INFO,
        includeInOtlpPayload = false,
        properties = hashMapOf<String, Any>(
            "speakerOutput" to when(selectedDevice){
                HMSAudioManager.AudioDevice.SPEAKER_PHONE -> "speakerphone"
                HMSAudioManager.AudioDevice.WIRED_HEADSET -> "wiredhs"
                HMSAudioManager.AudioDevice.EARPIECE -> "earpiece"
                HMSAudioManager.AudioDevice.BLUETOOTH -> "bt"
                HMSAudioManager.AudioDevice.AUTOMATIC -> "auto"
            }
        )
    )


    /**
     * The owned text is passed through unchanged under focusGained.
     */
    fun focusOwnedStatus(
        owned: String,
    ) = AnalyticsEvent(
        name = "audio.focus.owned",
        level = HMSAnalyticsEventLevel.INFO,
        includeInOtlpPayload = false,
        properties = hashMapOf("focusGained" to owned)
    )


    /**
     * Unlike the timestamp events, this flag stays a Boolean rather than a string.
     */
    fun audioEchoCancellation(isHardware: Boolean) = AnalyticsEvent(
        name = "aec.isHardware",
        level = HMSAnalyticsEventLevel.INFO,
        includeInOtlpPayload = false,
        properties = hashMapOf("isHardwareAEC" to isHardware),
    )

    /**
     * The success flag picks both name and level: true gives join.success at INFO, false gives
     * join.failure at ERROR. The map is copied, so later changes by the caller do not reach the
     * event.
     */
    fun joinStatusEvent(eventSuccessful: Boolean, eventMap: HashMap<String, Any>) = AnalyticsEvent(
        name = if (eventSuccessful) "join.success" else "join.failure",
        level = if (eventSuccessful) HMSAnalyticsEventLevel.INFO else HMSAnalyticsEventLevel.ERROR,
        includeInOtlpPayload = false,
        properties = HashMap(eventMap)
    )

    /**
     * Same name and level choice as joinStatusEvent, for preview; the caller's Long map is copied
     * in the same way.
     */
    fun previewStatusEvent(
        eventSuccessful: Boolean,
        eventMap: HashMap<String, Long>
    ) =  AnalyticsEvent(
        name = if (eventSuccessful) "preview.success" else "preview.failure",
        level = if (eventSuccessful) HMSAnalyticsEventLevel.INFO else HMSAnalyticsEventLevel.ERROR,
        includeInOtlpPayload = false,
        properties = HashMap(eventMap)
    )

}
