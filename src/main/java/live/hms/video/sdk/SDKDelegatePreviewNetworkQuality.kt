/*
 * After a three-second wait, sets the local peer's network quality to a -1 score and tells the
 * preview listener on the main thread.
 */
package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.connection.stats.quality.HMSNetworkQuality
import live.hms.video.sdk.models.enums.HMSPeerUpdate

internal class SDKDelegatePreviewNetworkQuality(private val sdkDelegate: SDKDelegate) {
    suspend fun invoke(coroutineScope: CoroutineScope) {
        delay(3000L)
        // Returns without any update if there is still no local peer after the delay.
        val localPeer = sdkDelegate.store.localPeer ?: return

        val qualityPacket = HMSNetworkQuality(-1)
        localPeer.setNetworkQuality(qualityPacket)

        coroutineScope.launch(Dispatchers.Main) {
            sdkDelegate.hmsPreviewListener?.onPeerUpdate(
                HMSPeerUpdate.NETWORK_QUALITY_UPDATED,
                localPeer
            )
        }

    }

}
