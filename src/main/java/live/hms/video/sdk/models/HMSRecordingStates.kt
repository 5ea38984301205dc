package live.hms.video.sdk.models

import live.hms.video.error.HMSException

/**
 * Whether the room's browser recording runs, and the error the server reported for it, if any.
 */
data class HMSBrowserRecordingState(
    val running: Boolean,
    val error: HMSException?,
)

/**
 * Whether the room's server-side recording runs, and the error the server reported for it, if any.
 */
data class HMSServerRecordingState(
    val running: Boolean,
    val error: HMSException?,
)

/**
 * Whether the room is streamed over RTMP, and the error the server reported for it, if any.
 */
data class HMSRtmpStreamingState(
    val running: Boolean,
    val error: HMSException?,
)

/**
 * Whether the room is streamed over HLS, with the stream's variants, and the error the server
 * reported for it, if any.
 */
data class HMSHLSStreamingState(
    val running: Boolean,
    val variants: ArrayList<HMSHLSVariant>?,
    val error: HMSException? = null,
)

/**
 * Whether the HLS stream is recorded and how, and the error the server reported for it, if any.
 */
data class HmsHlsRecordingState(
    val running: Boolean,
    val singleFilePerLayer: Boolean?,
    val videoOnDemand: Boolean?,
    val error: HMSException? = null,
)
