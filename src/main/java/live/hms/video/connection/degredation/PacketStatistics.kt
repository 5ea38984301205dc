/*
 * Stats samples of both peer connections are published through a shared flow.
 */
package live.hms.video.connection.degredation

import kotlinx.coroutines.flow.SharedFlow

interface PacketStatistics {
    val flow: SharedFlow<StatsBundle>
}
