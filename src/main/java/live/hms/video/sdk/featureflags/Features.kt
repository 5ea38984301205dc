package live.hms.video.sdk.featureflags

/**
 * Feature flags, each identified by the name the server uses for it.
 */
sealed class Features(val serverName: String) {
    /**
     * Whether subscribe degradation is handled by the server.
     */
    object SERVER_SIDE_SUBSCRIBE_DEGRADATION: Features("subscribeDegradation")

    /**
     * Flag named "nonWebRTCDisableOffer" on the server.
     */
    object NON_WEBRTC_DISABLE_OFFER: Features("nonWebRTCDisableOffer")

    /**
     * Flag named "simulcast" on the server.
     */
    object SIMULCAST: Features("simulcast")
}
