package live.hms.video.connection.degredation

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Unit>.emitTicks() {
    // Never completes on its own and only stops when the collector is cancelled.
    while (true) {
        emit(Unit)
        // Ticks as much as possible
    }
}
