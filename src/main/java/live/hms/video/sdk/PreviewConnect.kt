package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.utils.HMSLogger

/*
Connects the transport layer for preview, stores the received init config and
feature flags, then runs the speed test and notifies the preview listener.
On failure the listener gets the error and the room is cleared.
 */

internal suspend fun CoroutineScope.previewConnect(
    peer: HMSLocalPeer?,
    delegate: SDKDelegate,
    listener: HMSPreviewListener,
    config: HMSConfig
) {
    // Only HMSException is caught here, so the error report and room reset run just for SDK
    // errors; anything else propagates to the caller.
    try {
        if (peer == null) {
            HMSLogger.e("SDKDelegate", "Local Peer is null")
            // A null peer returns silently: the listener gets no error and the room stays as it
            // is.
            return
        }

        delegate.hmsPreviewListener = listener

        //Starts the early warning for staying in preview on a slow connection.
        delegate.lowSpeedDuringPreviewEarlyWarning?.cancel()
        // Any earlier warning job is cancelled first so only one runs; it is started before
        // connecting so it covers the connect time too.
        delegate.lowSpeedDuringPreviewEarlyWarning = async(Dispatchers.Default) { delegate.previewEarlyWarning() }

        delegate.initConfig = delegate.transportLayer.connect(
            config.authtoken,
            config.initEndpoint,
            peer.peerID,
            RetrySchedulerState.PREVIEW,
            delegate.performanceMeasurement
        )
        // A missing init config or server configuration leaves the feature flags unchanged.
        delegate.store.setFeatureFlags(delegate.initConfig?.serverConfiguration?.enabledFlags)

        delegate.previewSpeedTestUseCase.speedTestAndNotify(
            config,
            delegate.initConfig?.serverConfiguration?.networkHealth,
            delegate.store,
            delegate.hmsPreviewListener,
            delegate.transportLayer.analyticsEventsService,
            delegate::speedTestNotification
        )

    } catch (ex: HMSException) {
        // The failed preview is still reported to performance measurement before the listener
        // hears of it.
        delegate.performanceMeasurement.firePreviewPerformanceMeasurementEvent(false)
        listener.onError(ex)
        delegate.store._room = null
    }

}
