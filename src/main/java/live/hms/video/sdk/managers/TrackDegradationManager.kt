/*
 * Starts and stops client-side degradation of subscribed video. On join it reads the degradation
 * params from the store, tears down any earlier run, and continues only when the params are valid
 * and the server-side degradation feature is not enabled. It then launches a coroutine on the
 * Default dispatcher that builds a TrackDegradation fed by the shared stats flow and the central
 * track status stream. The run state is handed to that object as a lambda, so it can be changed
 * later without rebuilding. close cancels the scope and closes the current degradation.
 */
package live.hms.video.sdk.managers

import java.io.Closeable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

import live.hms.video.connection.degredation.CurrentVideosToDisplay
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.degredation.SubscribeVideoTrackDegrader
import live.hms.video.connection.degredation.TrackDegradation
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.exceptionSurfacer

internal class TrackDegradationManager(
    private val store: SDKStore,
    private val flow: SharedFlow<StatsBundle>,
    private val centralTrackStatus: CentralTrackStatus,
    private val fireUpdates: (List<SDKUpdate>) -> Unit,
    private val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator,
    private val indicateSubscribeDegradationActive: (Boolean) -> Unit,
) : Closeable {
    private val TAG = TrackDegradationManager::class.java.simpleName

    private var degradationRunState = DegradationRunState.RUNNING

    fun setDegradationRunState(state: DegradationRunState) {
        degradationRunState = state
    }

    internal fun getDegradationRunningState() = degradationRunState

    /**
     * Calling this again restarts degradation with whatever params the store holds at that moment.
     */
    fun onJoin() {
        val degradationParams: SubscribeDegradationParams? = store.subscribeDegradationParams
        executeTrackDegradationParameters(degradationParams)
    }

    override fun close() {
        // If the launched coroutine has not yet assigned trackDegradation, this does nothing and
        // only the scope cancellation below stops the pending setup.
        trackDegradation?.apply(TrackDegradation::close)
        scope?.cancel()
    }

    private var trackDegradation: TrackDegradation? = null
    private var previousParams: SubscribeDegradationParams? = null

    private var scope: CoroutineScope? = null
    private fun executeTrackDegradationParameters(degradationParams: SubscribeDegradationParams?) {
        // Clears any previous run first, so repeated calls replace the running degradation instead
        // of adding a second one.
        close()
        if (!allowClientSideSubscribeDegradation(degradationParams)) {
            HMSLogger.d(TAG, "Params were null or invalid: $degradationParams")
            return
        }

        // Already excluded by the check above; this only lets the compiler treat the params as
        // non-null inside the coroutine.
        degradationParams ?: return

        HMSLogger.d(
            TAG,
            "Received degradation params, starting track degradation $degradationParams"
        )

        // The same scope is handed to TrackDegradation, so cancelling it in close also stops work
        // started inside that object. The track-status stream is prefixed with a null element so
        // the consumer receives a first value before any real track change.
        scope = CoroutineScope(Dispatchers.Default).also { degradationCoroutineScope ->
            degradationCoroutineScope.launch(exceptionSurfacer(TAG)) {
                // Assigned only once the initial poll has completed
                trackDegradation =
                    TrackDegradation(
                        SubscribeVideoTrackDegrader(
                            store = store,
                            fireUpdate = fireUpdates,
                            centralTrackStatus = centralTrackStatus,
                            subscribeDegradationAnalyticsGenerator = subscribeDegradationAnalyticsGenerator,
                        ),
                        flow,
                        degradationParams.packetLossThreshold,
                        5000,
                        degradationCoroutineScope,
                        degradationParams.degradeGracePeriodSeconds.toInt(),
                        degradationParams.recoverGracePeriodSeconds.toInt(),
                        merge(flowOf(null), centralTrackStatus.emitter),
                        indicateSubscribeDegradationActive,
                        fireUpdates,
                        store,
                    ).apply {
                        // The lambda returns the field's current value whenever it is invoked.
                        getCurrentVideosWithDegradationEnabled(1000) { degradationRunState }
                    }
            }
        }
    }

    data class TotalDegradationInfo(
        val videosToDisplay: CurrentVideosToDisplay,
        val latestTrackInfo: CentralTrackStatus.TrackInfo?,
    )

    /**
     * Only slotDelta must be given; the other fields default to null.
     */
    data class CurrentDegradedInfo(
        val pastDegradationInfo: TotalDegradationInfo? = null,
        val lastProcessedTrackId: Long? = null,
        val slotDelta: Int,
    )

    /**
     * True only when the params are non-null, isValid holds, and the feature check is not exactly
     * true. A null featureFlags gives null, and null != true, so degradation is still allowed.
     */
    private fun allowClientSideSubscribeDegradation(degradationParams: SubscribeDegradationParams?) =
        // Skipped when the server handles subscribe degradation.
        degradationParams?.takeIf { params ->
            params.isValid &&
            store.featureFlags?.isFeatureEnabled(Features.SERVER_SIDE_SUBSCRIBE_DEGRADATION) != true
        } != null
}
