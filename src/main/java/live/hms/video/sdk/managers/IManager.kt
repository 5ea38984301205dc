package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

/**
 * Turns one kind of server notification into store changes and the listener updates they cause.
 */
interface IManager<T> {
    fun getStore(): SDKStore

    /**
     * Returns the updates for listeners; an empty list means nothing to report.
     */
    fun manage(params: T): List<SDKUpdate>
}

/**
 * Sets the room's peer count from the peers in the store, the local peer included. A leaving peer
 * is still in the store when this runs, so it is left out of the count.
 */
internal fun updatePeerCount(isPeerJoined: Boolean, store: SDKStore): SDKUpdate {
    val peersInStore = store.getPeers().size
    // Example: 5 peers in the store and one leaving gives 4; the count never goes below 0.
    store._room?.peerCount = if (isPeerJoined) peersInStore else maxOf(peersInStore - 1, 0)
    return SDKUpdate.Room(HMSRoomUpdate.ROOM_PEER_COUNT_UPDATED)
}
