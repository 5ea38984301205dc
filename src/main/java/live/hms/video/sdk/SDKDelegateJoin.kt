package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSLogger

/**
 * One join attempt with this config and local peer; it may return early to wait for the policy.
 */
internal class SDKDelegateJoin(private val sdkDelegate: SDKDelegate, private val config: HMSConfig, private val hmsLocalPeer: HMSLocalPeer) {
    /**
     * Suspends through connect, join and publish; only HMSException is caught, and any other
     * exception reaches the caller.
     */
    public suspend operator fun invoke() {
        try {
            // Connect runs only when the transport isn't connected; a connect failure lands in the
            // join-error branch below.
            if (sdkDelegate.transportState != TransportState.Connected) {
                // we haven't yet connected
               var initConfig = sdkDelegate.transportLayer.connect(
                    config.authtoken, config.initEndpoint,
                    hmsLocalPeer.peerID,
                    RetrySchedulerState.JOINED, sdkDelegate.performanceMeasurement
                )
                // The stored initConfig is reused when already connected, so the flags below come
                // from the last connect.
                sdkDelegate.initConfig =initConfig

            }

            val store= sdkDelegate.store
            // Null when no connect has stored a config yet.
            val serverConfig = sdkDelegate.initConfig?.serverConfiguration
            // Must run before the flag reads below, which depend on it.
            store.setFeatureFlags(
                serverConfig?.enabledFlags
            )

             // A missing feature-flag store counts as disabled, so both settings default to false.
             sdkDelegate.sssd = (store.featureFlags?.isFeatureEnabled(Features.SERVER_SIDE_SUBSCRIBE_DEGRADATION) ?: false)
             sdkDelegate.nonWebRTCDisableOffer = (store.featureFlags?.isFeatureEnabled(Features.NON_WEBRTC_DISABLE_OFFER) ?: false)
            // Joining is deferred until the policy arrives; setting waitingForPolicyToJoin lets
            // that handler resume the join later.
            // The check and the flag are one step under the delegate's lock, so a policy handled at
            // the same moment either sees the waiting join or has already marked itself handled.
            if (synchronized(sdkDelegate) { (!sdkDelegate.isOnPolicyChangeHandled).also { if (it) sdkDelegate.waitingForPolicyToJoin = true } }) {
                // we haven't received on-policy-change yet
                HMSLogger.d("SDKDelegate", "Waiting for on-policy-change mesage...")
                // Returning here skips onJoinSuccess and publishing; neither listener callback
                // fires yet.
                return
            }

            // issue join request
            sdkDelegate.transportLayer.join(
                config.authtoken,
                hmsLocalPeer.peerID,
                config.userName,
                config.metadata,
                sdkDelegate.sssd,
                sdkDelegate.shouldJoinAsWebrtcPeer(),
                config.initEndpoint,
                (store.featureFlags?.isFeatureEnabled(Features.SIMULCAST) ?: false))
             // Local tracks are published only after the join request returns and success is
             // reported.
             sdkDelegate.onJoinSuccess()
            // A publish failure here still reaches onJoinError, after onJoinSuccess has already
            // run.
            sdkDelegate.publishLocalTracks(hmsLocalPeer)
        } catch (e: HMSException) {
             // Any HMSException from connect, join or publishing is reported as a join error.
             sdkDelegate.onJoinError(e)
        }
    }

}
