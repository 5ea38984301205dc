/*
 * Converts raw WebRTC stats for local audio and video tracks into typed, nullable snapshots. Every
 * Track exposes transported bytes, a track identifier and a remote timestamp. The local variants
 * have private constructors, so they can only be built through their companion from factories. The
 * casts are nullable, so absent keys become null, but a value of another type throws
 * ClassCastException.
 */
package live.hms.video.connection.degredation

import java.math.BigInteger
import live.hms.video.media.settings.HMSVideoResolution
import org.webrtc.RTCStats

sealed class Track : WebrtcStats() {
    abstract val bytesTransported: BigInteger?
    abstract val trackIdentifier: String?
    abstract val remoteTimestamp: Double?

    abstract class LocalTrack() : Track() {
        // Per-sample outbound audio stats, where bytesTransported holds the sender's bytesSent.
        data class LocalAudio private constructor(
            val roundTripTime: Double?,
            override val bytesTransported: BigInteger?,
            override val remoteTimestamp: Double?,
            override val trackIdentifier: String?,
            val packetsSent: Long?
        ) : LocalTrack() {
            companion object {
                fun from(
                    audioStat: Map<String, Any?>,
                    extraData: RTCStats?,
                    candidatePairInfo: RTCStats?,
                    primaryTimestamp: Double?,
                ): LocalAudio {
                    // The remote timestamp comes from extraData's timestampUs, so it is null
                    // whenever extraData is absent.
                    val remoteTimeStamp = extraData?.timestampUs
                    // Round-trip time is read from the candidate pair's currentRoundTripTime, not
                    // from the audio stat map.
                    return LocalAudio(
                        candidatePairInfo?.members?.get("currentRoundTripTime") as Double?,
                        audioStat["bytesSent"] as BigInteger?,
                        remoteTimeStamp,
                        extraData?.members?.get("trackIdentifier") as String?,
                        audioStat["packetsSent"] as Long?
                    )
                }
            }
        }

        // Unlike LocalAudio, remoteTimestamp here is filled from primaryTimestamp rather than from
        // extraData.
        data class LocalVideo private constructor(
            val roundTripTime: Double?,
            override val bytesTransported: BigInteger?,
            val resolution: HMSVideoResolution?,
            val frameRate: Number?,
            override val trackIdentifier: String?,
            override val remoteTimestamp: Double?,
            val packetsSent: Long?,
            val qualityLimitations: QualityLimitationReasons,
        ) : LocalTrack() {
            companion object {
                fun from(
                    videoStat: Map<String, Any?>,
                    extraData: RTCStats?,
                    candidatePairInfo: RTCStats?,
                    primaryTimestamp: Double?,
                ): LocalVideo {
                    // A resolution is built only when both dimensions exist: width 1280 with
                    // height missing gives null, not a half-filled resolution.
                    val resolution =
                        (videoStat["frameWidth"] as Long?)?.toInt()?.let { width ->
                            (videoStat["frameHeight"] as Long?)?.toInt()?.let { height ->
                                HMSVideoResolution(width, height)
                            }
                        }
                    // This is an unchecked generic cast, so wrong value types surface only when
                    // the durations are read.
                    val qualityLimitations = videoStat["qualityLimitationDurations"] as HashMap<String, Double>?

                    return LocalVideo(
                        candidatePairInfo?.members?.get("currentRoundTripTime") as Double?,
                        videoStat["bytesSent"] as BigInteger?,
                        resolution,
                        videoStat["framesPerSecond"] as Number?,
                        extraData?.members?.get("trackIdentifier") as String?,
                        primaryTimestamp,
                        videoStat["packetsSent"] as Long?,
                        QualityLimitationReasons(
                            videoStat["qualityLimitationReason"] as String?,
                            qualityLimitations?.get("bandwidth"),
                            qualityLimitations?.get("cpu"),
                            qualityLimitations?.get("none"),
                            qualityLimitations?.get("other"),
                        )
                    )
                }
            }
        }
    }
}
