/*
 * Forwards each stats bundle from the shared flow to one registered observer, converting it with
 * BundleToStatsObserver and the store. Collection starts in addStatsObserver only if hasJoined is
 * true; otherwise startStatsObserver must be called later. close stops collection and drops the
 * observer.
 */
package live.hms.video.sdk

import java.io.Closeable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow

import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.stats.HMSStatsObserver

class RtcStatsObserverUseCase(
    private val statsFlow: SharedFlow<StatsBundle>,
    val store: SDKStore,
    private val hasJoined: () -> Boolean
) : Closeable {

    private var statsObserver: HMSStatsObserver? = null
    private var statsObserverScope = CoroutineScope(SupervisorJob())
    private var statsObserverJob: Job? = null

    fun addStatsObserver(observer: HMSStatsObserver) {
        statsObserver = observer
        if (hasJoined()) {
            startStatsObserver()
        }
    }

    /**
     * Cancels any earlier collector first, so repeated calls leave one running; does nothing while
     * no observer is set.
     */
    fun startStatsObserver() {
        statsObserver?.let { nullCheckedObserver ->
            statsObserverJob?.cancel()
            // The shared flow never completes; the job runs until it is cancelled here or in close().
            statsObserverJob = statsObserverScope.launch {
                // A fresh converter for each collection job.
                val bundleToStats = BundleToStatsObserver()
                statsFlow.collect { bundle ->
                    bundleToStats.invoke(bundle, nullCheckedObserver, store)
                }
            }
        }
    }

    override fun close() {
        statsObserverJob?.cancel()
        statsObserverScope.cancel()
        statsObserver = null
        // A cancelled scope cannot launch again, so the new scope lets a later add or start work
        // after close.
        statsObserverScope = CoroutineScope(SupervisorJob())
    }
}
