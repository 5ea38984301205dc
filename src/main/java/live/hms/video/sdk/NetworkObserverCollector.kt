package live.hms.video.sdk

import kotlinx.coroutines.flow.FlowCollector
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.stats.quality.HMSNetworkObserver

/**
 * Scores each stats bundle, keeps the score on the local peer and hands it to the observer.
 */
internal class NetworkObserverCollector(
    private val usecase: NetworkObserverUseCase,
    private val observer: HMSNetworkObserver,
) : FlowCollector<StatsBundle> {
    override suspend fun emit(value: StatsBundle) {
        val quality = usecase.networkQualityCalculator.calculate(value)
        // With no local peer, nothing is stored, but the observer is still told the score.
        usecase.store.localPeer?.setNetworkQuality(quality)
        observer.onNetworkQuality(quality)
    }
}
