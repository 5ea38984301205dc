/*
 * Decides how many remote videos the UI should show by watching packet loss and stepping a small
 * state machine on a timer. A collector on the shared statistics flow turns the running
 * lost-packet total into a per-sample loss figure, which each tick compares against the threshold.
 * Repeated lossy ticks count down a degrade grace period and then halve the video count on every
 * tick. Loss-free ticks count down a restore grace period and then add one video per tick up to
 * the maximum. The resulting count is combined with track updates, folded into degraded info and
 * launched in the given scope, and close cancels both the statistics collector and that scope.
 */
package live.hms.video.connection.degredation

import java.io.Closeable
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.DegradationRunState
import live.hms.video.sdk.managers.TrackDegradationManager
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.exceptionSurfacer

/**
 * The threshold is compared with a strict greater-than, so a per-sample loss exactly equal to it
 * counts as loss-free.
 */
internal class TrackDegradation(
    internal val videoTrackDegrader: IVideoTrackDegrader,
    private val packetStatistics: SharedFlow<StatsBundle>,
    private val threshold: Long = 10,
    private val initialDelay: Long = 1000,
    private val givenScope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val initialDegradationTick: Int = 3,
    private val initialRestorationTick: Int = 3,
    private val trackEmitterFlow: Flow<CentralTrackStatus.TrackInfo?>,
    internal val indicateSubscribeDegradationActive: (Boolean) -> Unit,
    internal val fireUpdates: (List<SDKUpdate>) -> Unit,
    internal val store: SDKStore
) : Closeable {

    sealed class DegradationState {
        /**
         * The counter drops by one on each lossy tick and can go below zero, so degrading repeats
         * on every further lossy tick once it reaches zero.
         */
        data class ConsideringDegrade(val gracePeriodInTicks: Int) : DegradationState() {
            fun hasGraceEnded() = gracePeriodInTicks <= 0
        }

        data class Restoring(val gracePeriodInTicks: Int) : DegradationState() {
            fun hasGraceEnded() = gracePeriodInTicks <= 0
        }

        object STANDBY : DegradationState()
        /**
         * Once reached, this state is kept for every later tick.
         */
        object INVALID : DegradationState()
    }
    internal val TAG: String = "TrackDegradation"


    /**
     * Keeps a collector subscribed to the shared statistics flow for the lifetime of this object.
     * The bundle's lost packets are a running total, so the loss of a sample is the change since
     * the previous one.
     */
    private val statsJob = CoroutineScope(Dispatchers.Default).launch(exceptionSurfacer(TAG)) {
        // Null until the first bundle, so the first sample yields a loss of zero rather than the
        // whole running total.
        var previousPacketsLost: Long? = null
        packetStatistics.collect { bundle ->
            currentPacketLoss = previousPacketsLost?.let { bundle.currentPacketsLost - it } ?: 0
            // For example, totals of 5 and then 17 give a loss of 12, which is lossy with the
            // default threshold of 10. The value is held until the next bundle, so several ticks
            // can read the same figure.
            previousPacketsLost = bundle.currentPacketsLost
        }
    }


    private var currentPacketLoss: Long = 0

    private fun ticker() = flow { emitTicks() }
    /**
     * This state is held on the instance rather than per flow, so a later call continues from
     * wherever the previous run left off.
     */
    private var currentStreamState: DegradationState = DegradationState.STANDBY


    // Start with the maximum number of videos to display
    private suspend fun getInitialVideosToDisplay() =
        videoTrackDegrader.getTotalVideos().let { CurrentVideosToDisplay(it, it) }

    /**
     * This function emits the maximum videos to display that the UI should display
     */
    @ExperimentalCoroutinesApi
    suspend fun getCurrentVideosWithDegradationEnabled(
        delayMs: Long,
        degradationRunState: () -> DegradationRunState = { DegradationRunState.RUNNING }

    ): Job {
        // The caller is suspended for the initial delay before anything is launched. The returned
        // Job runs in givenScope, so close also stops it.
        return withContext(givenScope.coroutineContext) {
            delay(initialDelay)
            getDegradationStatesForFlow(delayMs, degradationRunState)
                .runningFold(getInitialVideosToDisplay()) { videos, state ->
                    when {
                        // With the default of 3 grace ticks and 8 videos, the states run STANDBY,
                        // C(3), C(2), C(1), C(0). At C(0) the count becomes 4, and further lossy
                        // ticks give 2, then 1, then 0.
                        state is DegradationState.ConsideringDegrade && state.hasGraceEnded() -> degrade(videos)
                        // Each tick from Restoring(0) onward adds one video, for example 2, then
                        // 3, then 4, until the maximum is reached.
                        state is DegradationState.Restoring && state.hasGraceEnded() -> restore(videos)
                        else -> videos
                    }
                }
                .combine(trackEmitterFlow) { videos, trackInfo ->
                    TrackDegradationManager.TotalDegradationInfo(videos, trackInfo)
                }
                .runningFold(TrackDegradationManager.CurrentDegradedInfo(slotDelta = 0)) { state, current ->
                    getCurrentDegradedInfo(state, current)
                }
                .onStart { onDegradationStarted() }
                .launchIn(givenScope)
        }
    }

    fun getDegradationStatesForFlow(
        delayMs: Long,
        degradationRunState: () -> DegradationRunState
    ): Flow<TrackDegradation.DegradationState> {
        // Each tick waits delayMs after emitting, so the effective period is about delayMs ms.
        // Ticks are dropped while the run state is not RUNNING, so grace countdowns pause rather
        // than advance.
        return ticker()
            .onEach { waitForDelay(delayMs) }
            .filter { degradationRunState() == DegradationRunState.RUNNING }
            .checkNetworkState()
            .onEach { HMSLogger.d(TAG, it.toString()) }
    }

    // Moves the stream state one tick along, depending on whether packet loss is above the threshold
    private fun Flow<Unit>.checkNetworkState(): Flow<DegradationState> = map {
        val lossy = currentPacketLoss > threshold
        currentStreamState = when (val state = currentStreamState) {
            is DegradationState.INVALID -> DegradationState.INVALID
            is DegradationState.STANDBY ->
                if (lossy) DegradationState.ConsideringDegrade(initialDegradationTick) else DegradationState.STANDBY
            is DegradationState.ConsideringDegrade ->
                if (lossy) DegradationState.ConsideringDegrade(state.gracePeriodInTicks - 1)
                else DegradationState.Restoring(initialRestorationTick)
            is DegradationState.Restoring ->
                if (lossy) DegradationState.ConsideringDegrade(initialDegradationTick)
                else DegradationState.Restoring(state.gracePeriodInTicks - 1)
        }
        currentStreamState
    }



    /**
     * The count is capped at the maximum, so once it is reached, further restore ticks leave the
     * state unchanged.
     */
    private fun restore(state: CurrentVideosToDisplay) =
        state.copy(
            numVideosToDisplay = min(state.maxVideosToDisplay, state.numVideosToDisplay + 1)
        )

    /**
     * Integer halving means that 5 becomes 2, 1 becomes 0, and 0 stays 0.
     */
    private fun degrade(state: CurrentVideosToDisplay) =
        state.copy(
            numVideosToDisplay = state.numVideosToDisplay / 2
        )

    override fun close() {
        // The statistics collector runs in its own Default scope rather than givenScope, so it
        // needs a separate cancel.
        statsJob.cancel()
        // After this, givenScope cannot launch again, so the object is not reusable once closed.
        givenScope.cancel()
    }

    /**
     * This holds for the initial value, since it starts at the maximum, and again once restoring
     * has climbed back to the maximum.
     */
    fun noTracksDegraded(videosToDisplay: CurrentVideosToDisplay) =
        videosToDisplay.numVideosToDisplay == videosToDisplay.maxVideosToDisplay
}
