package live.hms.video.sdk

import live.hms.video.connection.stats.quality.NetworkQualityCalculator

/**
 * The calculator with its limits: packet loss up to 1% scores 5, up to 2.5% 4, up to 5% 3, up
 * to 10% 2, up to 20% 1; a round trip up to 100 ms scores 5, 200 ms 4, 300 ms 3, 500 ms 2 and
 * 1 s 1; anything beyond scores 0.
 */
internal fun NetworkQualityCalculatorInit() = NetworkQualityCalculator(
    lossPercentLimits = listOf(1.0, 2.5, 5.0, 10.0, 20.0),
    roundTripSecondsLimits = listOf(0.1, 0.2, 0.3, 0.5, 1.0),
)
