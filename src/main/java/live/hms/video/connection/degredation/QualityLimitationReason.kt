/*
 * Names each kind of quality limit, with UNKNOWN as a fallback.
 */
package live.hms.video.connection.degredation

enum class QualityLimitationReason {
    BANDWIDTH,
    CPU,
    NONE,
    OTHER,

    // for nullish cases
    UNKNOWN,
}
