/*
 * Holds quality-limitation figures and turns the raw reason text into an enum value the first time
 * it is read, then keeps that value.
 */
package live.hms.video.connection.degredation

data class QualityLimitationReasons(
    internal val stringReason: String? = null,
    val bandWidth: Double? = null,
    val cpu: Double? = null,
    val none: Double? = null,
    val other: Double? = null,
    val qualityLimitationResolutionChanges: Long? = null,
) {
    val reason by lazy {
        // Matches exact lowercase text only, so null, "Bandwidth" or any other string gives
        // UNKNOWN.
        when (stringReason) {
            "bandwidth" -> QualityLimitationReason.BANDWIDTH
            "cpu" -> QualityLimitationReason.CPU
            "none" -> QualityLimitationReason.NONE
            "other" -> QualityLimitationReason.OTHER
            else -> QualityLimitationReason.UNKNOWN
        }
    }
}
