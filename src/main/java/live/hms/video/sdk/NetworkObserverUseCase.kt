/*
 * Runs one coroutine that collects the shared stats flow into the registered HMSNetworkObserver.
 * addNetworkObserver stores the observer, but it starts collecting only if hasJoined returns true;
 * otherwise startNetworkObserver has to be called later. close stops collection and forgets the
 * observer, then installs a fresh scope so the object can be used again.
 */
package live.hms.video.sdk

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.stats.quality.HMSNetworkObserver
import live.hms.video.connection.stats.quality.NetworkQualityCalculator

class NetworkObserverUseCase(
     val statsFlow: SharedFlow<StatsBundle>,
     val store: SDKStore,
    private val hasJoined: () -> Boolean,
) : Closeable {
    private var networkObserver: HMSNetworkObserver? = null
    private var networkObserverScope = CoroutineScope(SupervisorJob())
    private var qualityObserverJob: Job? = null

    fun addNetworkObserver(observer: HMSNetworkObserver) {
        networkObserver = observer

        if (hasJoined()) startNetworkObserver()
    }

    fun startNetworkObserver() {
        networkObserver?.let { notNullHMSNetworkObserver ->
            qualityObserverJob?.cancel()
            // Any earlier collection is cancelled first, so repeated starts leave a single
            // collector. Nothing happens when no observer is set.
            qualityObserverJob = networkObserverScope.launch {
                statsFlow.collect(
                    NetworkObserverCollector(
                        usecase = this@NetworkObserverUseCase,
                        observer = notNullHMSNetworkObserver,
                    )
                )
            }
        }
    }

    override fun close() {
        qualityObserverJob?.cancel()
        networkObserverScope.cancel()

        networkObserver = null
        // A cancelled scope cannot launch new work, so later starts need this replacement.
        networkObserverScope = CoroutineScope(SupervisorJob())
    }

    /**
     * Created on first access and then reused for the object's lifetime.
     */
    val networkQualityCalculator: NetworkQualityCalculator by lazy {
        NetworkQualityCalculatorInit()
    }
}
