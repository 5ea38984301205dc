/*
 * Logs the start, then flags subscribe degradation active through
 * indicateSubscribeDegradationActive.
 */
package live.hms.video.connection.degredation

import live.hms.video.utils.HMSLogger

internal fun TrackDegradation.onDegradationStarted() {
    HMSLogger.d(
        TAG,
        "Started, setting degradation active",
    )
    indicateSubscribeDegradationActive(true)
}
