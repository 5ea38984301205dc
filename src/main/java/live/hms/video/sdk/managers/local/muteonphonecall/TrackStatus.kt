package live.hms.video.sdk.managers.local.muteonphonecall

/**
 * Told when a remote video track starts or stops being shown (a sink is added or removed).
 */
interface TrackStatus {
    /**
     * Suspends; CentralTrackStatus emits the change only after this returns.
     */
    suspend fun trackStatusChanged(trackId: String, added: Boolean)
}
