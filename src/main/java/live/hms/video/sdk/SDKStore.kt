/*
 * Keeps the in-memory state of one session: the peers, the tracks, the track metadata from
 * notifications, and the role, room and feature flags. Track metadata can arrive before the
 * matching track object, so the two are stored in separate maps keyed by trackId, and
 * trackIDToPeerIdMap links each trackId to its owning peer. initWithConfig creates the local peer
 * and the room, and clear returns every field to its starting value. Nearly every accessor locks
 * the store instance, so callers see each change as a whole.
 */
package live.hms.video.sdk

import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.featureflags.FeatureFlags
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.role.PermissionsParams
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import live.hms.video.utils.AuthTokenUtils
import live.hms.video.utils.HMSLogger

/**
 * As a data class, equals, hashCode and copy use only peers and tracks; every other property is
 * left out of them.
 */
data class SDKStore(
    private val peers: MutableMap<String, PeerTimePair> = Collections.synchronizedMap(HashMap()),
    private val tracks: ConcurrentHashMap<String, TrackTimePair> = ConcurrentHashMap()
) {

    /**
     * Holds the same keys as trackMetadata, because add and removeTrackData change both;
     * hasTrackMetadataFor reads only this set.
     */
    private val trackMetadataId: MutableSet<String> = Collections.synchronizedSet(HashSet())

    var role: HMSRole? = null
        @Synchronized get
        @Synchronized set

    var rolesMap: Map<String, HMSRole> = mapOf()
        @Synchronized get
        @Synchronized set


    var localTracksMute: Boolean = false
        @Synchronized get
        @Synchronized set

    /**
     * Set only by addLocalPeer and reset to null by clear.
     */
    private var _localPeerId: String? = null

    private val trackMetadata: MutableMap<String, TrackMetadataPair> =
        Collections.synchronizedMap(HashMap())

    private val trackIDToPeerIdMap: MutableMap<String, String> =
        Collections.synchronizedMap(HashMap())

    var _room: HMSRoom? = null
        @Synchronized get
        @Synchronized set

    /**
     * Unlike role or _room, its accessors take no lock.
     */
    var subscribeDegradationParams: SubscribeDegradationParams? = null

    var featureFlags: FeatureFlags? = null; private set

    /**
     * localPeerId throws NullPointerException until addLocalPeer has run; nullableLocalPeerId
     * returns null instead and takes no lock.
     */
    val localPeerId
        @Synchronized get() = _localPeerId!!
    val nullableLocalPeerId
        get() = _localPeerId


    val countTracks
        @Synchronized get() = tracks.size
    val countTracksMetadata
        @Synchronized get() = trackMetadata.size
    val countPeers
        @Synchronized get() = peers.size

    /**
     * The timestamp is taken when the pair is built, so writing the same key again replaces the
     * pair and resets its time.
     */
    data class PeerTimePair(val peer: HMSPeer, val timestamp: Long = System.currentTimeMillis())
    data class TrackTimePair(
        val track: HMSTrack,
        val timestamp: Long = System.currentTimeMillis()
    )

    data class TrackMetadataPair(
        val peerId: String,
        val trackData: HMSNotifications.Track,
        val timestamp: Long = System.currentTimeMillis()
    )

    companion object {
        private const val TAG = "SDKStore"
    }



    @Synchronized
    fun initWithConfig(config: HMSConfig) {
        // When a local peer already exists, only a missing room is rebuilt from the token, and the
        // local peer is kept.
        if (!hasLocalPeer) {
            val payload = AuthTokenUtils.getJWTPayload(config.authtoken)
            // The user id and role name come from the JWT payload, and the role starts with
            // default PermissionsParams.
            val localPeer = HMSLocalPeer(
                customerUserId = payload.userId,
                name = config.userName,
                role = HMSRole(
                    name = payload.role,
                    permissions = PermissionsParams()
                ),
                metadata = config.metadata,
            )
            addLocalPeer(localPeer)

            val room = HMSRoom(
                roomId = payload.roomId,
                localPeer.name,
                this
            )
            _room = room

        } else if (_room == null) {
            val payload = AuthTokenUtils.getJWTPayload(config.authtoken)
            _room = HMSRoom(
                roomId = payload.roomId,
                localPeer?.name ?: "Unknown Name",
                this
            )
        }

    }

    @Synchronized
    fun getPeers(): List<HMSPeer> = peers.values.map { it.peer }

    @Synchronized
    fun getRemotePeers(): List<HMSRemotePeer> {
        // The cast assumes that every peer that is not local is an HMSRemotePeer.
        return getPeers().filter { !it.isLocal }.map { it as HMSRemotePeer }
    }

    @Synchronized
    fun add(peer: HMSNotifications.PeerJoin): HMSRemotePeer {
        // A null customerUserId or metadata becomes an empty string, and a second join with the
        // same peerId replaces the stored entry.
        return HMSRemotePeer(
            peerID = peer.peerId,
            customerID = peer.info.customerUserId ?: "",
            name = peer.info.userName,
            role = HMSRole(
                name = peer.role,
                permissions = PermissionsParams()
            ),
            metadata = peer.info.metadata ?: ""
        ).also {
            peers[peer.peerId] = PeerTimePair(it)
        }
    }

    val hasLocalPeer @Synchronized get() = _localPeerId != null

    /**
     * Returns null if the id is set but the peer entry is gone; the cast throws if the stored peer
     * is not an HMSLocalPeer.
     */
    val localPeer @Synchronized get() = _localPeerId?.let { getPeerById(it) as HMSLocalPeer? }

    @Synchronized
    fun addLocalPeer(peer: HMSPeer) {
        peers[peer.peerID] = PeerTimePair(peer)
        _localPeerId = peer.peerID
    }

    /**
     * Returns true only if the peer was present; removing the local peer this way leaves
     * _localPeerId set.
     */
    @Synchronized
    fun remove(peer: HMSPeer) = peers.remove(peer.peerID) != null

    @Synchronized
    fun add(data: HMSNotifications.Track, peerId: String) {
        trackMetadataId.add(data.trackId)
        trackIDToPeerIdMap[data.trackId] = peerId
        trackMetadata[data.trackId] = TrackMetadataPair(peerId, data)
    }

    @Synchronized
    fun removeTrackData(trackId: String): Boolean {
        trackMetadataId.remove(trackId)
        return trackMetadata.remove(trackId) != null
    }

    @Synchronized
    fun add(track: HMSTrack) {
        tracks[track.trackId] = TrackTimePair(track)
    }

    @Synchronized
    fun remove(track: HMSTrack) = tracks.remove(track.trackId).also {
        trackIDToPeerIdMap.remove(track.trackId)
    } != null

    @Synchronized
    fun updateRTCTrack(data: HMSNotifications.Track): Boolean {
        // Returns false when no track has that id. The require throws IllegalArgumentException
        // unless the type name, lowercased in English, equals data.type; for example, AUDIO
        // becomes "audio".
        return tracks[data.trackId]?.let {
            require(it.track.type.toString().lowercase(Locale.ENGLISH) == data.type)
            it.track.setSource(data.source)
            it.track.setMute(data.isMute)
            it.track.setDescription(data.description)
        } != null
    }

    @Synchronized
    fun updateTrackMetaData(
        peerId: String,
        data: HMSNotifications.Track
    ): Boolean {
        // Only an existing entry is replaced, with a fresh timestamp; it does not add a new id or
        // touch trackMetadataId or trackIDToPeerIdMap.
        if (trackMetadata.containsKey(data.trackId)) {
            trackMetadata[data.trackId] = TrackMetadataPair(peerId, data)
            return true
        }
        return false
    }


    @Synchronized
    fun getPeerById(peerId: String?): HMSPeer? {
        if (peerId == null) return null
        return peers[peerId]?.peer
    }

    @Synchronized
    fun getTrackById(trackId: String): HMSTrack? {
        return tracks[trackId]?.track
    }

    @Synchronized
    fun getTrackDataById(trackId: String): TrackMetadataPair? {
        return trackMetadata[trackId]
    }

    @Synchronized
    fun getPeerByTrackId(trackId: String): HMSPeer? {
        // This is a two-step lookup that returns null if either the track's owner or that peer's
        // entry is missing.
        return trackIDToPeerIdMap[trackId]?.let { getPeerById(it) }
    }

    @Synchronized
    fun filterRemoterPeers(checker: (HMSRemotePeer) -> Boolean) = getPeers()
        .filter { !it.isLocal && checker(it as HMSRemotePeer) }
        .map { it as HMSRemotePeer }

    @Synchronized
    fun forEachPeerWithTime(
        action: (HMSPeer, Long) -> Unit
    ) = synchronized(peers) {
        peers.forEach { (_, pair) -> action(pair.peer, pair.timestamp) }
    }


    @Synchronized
    fun forEachTrack(action: (HMSTrack) -> Unit) =
        tracks.forEach { (_, pair) -> action(pair.track) }

    @Synchronized
    fun forEachTrackWithTime(action: (HMSTrack, Long) -> Unit) =
        tracks.forEach { (_, pair) -> action(pair.track, pair.timestamp) }

    @Synchronized
    fun forEachTrackDataWithTime(action: (String, HMSNotifications.Track, Long) -> Unit) =
        trackMetadata.forEach { (_, pair) ->
            action(
                pair.peerId,
                pair.trackData,
                pair.timestamp
            )
        }


    @Synchronized
    fun hasTrackMetadataFor(id: String): Boolean {
        // Takes the set's own lock inside the store lock.
        return synchronized(trackMetadataId) {
            trackMetadataId.contains(id)
        }
    }

    @Synchronized
    fun clear() {
        // Clears trackMetadataId together with trackMetadata so the two stay matched, and clears
        // the peer mapping along with the tracks.
        HMSLogger.d(TAG, "clear: START ⏰")
        role = null
        rolesMap = emptyMap()
        trackIDToPeerIdMap.clear()
        trackMetadata.clear()
        trackMetadataId.clear()
        tracks.clear()
        peers.clear()
        localTracksMute = false
        _localPeerId = null
        _room = null
        subscribeDegradationParams = null
        featureFlags = null
        HMSLogger.d(TAG, "clear: DONE ✅")
    }

    @Synchronized
    fun <R> mapTracks(action: (HMSTrack) -> R): List<R> {
        return tracks.map { action(it.value.track) }
    }

    @Synchronized
    fun getRemoteTrackCopy(): List<Pair<String, TrackTimePair>> {
        // Returns a snapshot list of (trackId, pair) entries, so later changes to the map do not
        // change the list; the track objects themselves are shared.
        return tracks.toList()
    }

    @Synchronized
    fun muteAllRemoteTracks(mute: Boolean) {
        // Muting sets volume 0.0 and unmuting sets 1.0, and only remote audio tracks are changed.
        val volume = if (mute) 0.0 else 1.0
        tracks.forEach { (_, value) ->
            val track = value.track
            if (track.type == HMSTrackType.AUDIO) {
                if (track is HMSRemoteAudioTrack) {
                    track.setVolume(volume)
                }
            }
        }
    }

    /**
     * Takes no store lock; null leaves the previous flags in place, and toSet merges duplicate
     * names.
     */
    fun setFeatureFlags(flags: List<String>?) {
        flags?.let {
            this.featureFlags = FeatureFlags(flags.toSet())
        }
    }
}
