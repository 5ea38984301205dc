/*
 * Runs a network speed test in a background coroutine, turns the measured download speed into a
 * score and reports it as the local peer's network quality during preview. speedTestAndNotify
 * launches the work and keeps its Job so that close() can cancel it. Inside the job, onComplete
 * fires once the download measurement ends. Next the score is set on the local peer, the preview
 * listener is notified on the Main thread, and the score and speed are flushed to analytics. If
 * networkHealth is null or the config flag is off, the job does nothing, and onComplete is never
 * called.
 */
package live.hms.video.sdk

import java.io.Closeable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import live.hms.video.connection.stats.quality.HMSNetworkQuality
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.signal.init.NetworkHealth

class SpeedTestUseCase: Closeable {
    /**
     * Holds only the most recent job, so a second call replaces the reference and close() cancels
     * only that later job.
     */
    private var speedTestJob: Job? = null
    /* Run a background job to compute speed test values
     * and notify the preview listener with the result on the Main thread
     */
    fun speedTestAndNotify(
        hmsConfig: HMSConfig,
        networkHealth: NetworkHealth?,
        store: SDKStore,
        hmsPreviewListener: HMSPreviewListener?,
        analyticsEventsService: AnalyticsEventsService,
        onComplete: () -> Unit,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ) {
        speedTestJob = scope.launch {
            run(hmsConfig, networkHealth, store, hmsPreviewListener, analyticsEventsService, onComplete)
        }
    }

    private suspend fun run(hmsConfig: HMSConfig, networkHealth: NetworkHealth?, store: SDKStore, hmsPreviewListener: HMSPreviewListener?, analyticsEventsService: AnalyticsEventsService, onComplete: () -> Unit) {
        if (networkHealth != null && hmsConfig.captureNetworkQualityInPreview) {
            val speedTest = SpeedTest()
            val downloadSpeed =
                speedTest.getDownloadSpeedInKilobytesPerSecond(networkHealth)
            // Called only when the test actually runs, after measuring and before scoring or
            // notifying.
            onComplete()
            val speedTestScore =
                speedTest.getSpeedTestScore(downloadSpeed, networkHealth.scoreMap)
            // Without a local peer the job ends here, so no listener callback or analytics event
            // is produced.
            val localPeerToNotify = store.localPeer ?: return
            localPeerToNotify.setNetworkQuality(HMSNetworkQuality(speedTestScore))
            // The listener callback is switched to the Main thread, while the rest of the work
            // stays on the launching scope's dispatcher.
            withContext(Dispatchers.Main) {
                hmsPreviewListener?.onPeerUpdate(
                    HMSPeerUpdate.NETWORK_QUALITY_UPDATED,
                    localPeerToNotify
                )
            }
            // The event is queued and flushed at once rather than waiting for a later flush.
            analyticsEventsService.queue(
                AnalyticsEventFactory.networkQualityInPreviewResults(
                    speedTestScore,
                    downloadSpeed
                )
            ).flush()
        }
    }

    override fun close() {
        speedTestJob?.cancel()
    }
}
