// A stand-in for the room server, which is not part of this project: the real one is a media server that is not
// rebuilt here. This one runs on OkHttp's MockWebServer so that the SDK's own code can run against it in the example
// and the tests: it answers the init request, and speaks the JSON-RPC protocol of the SDK over a WebSocket, replying
// to each call and sending the notifications the calls imply to the peers connected to it. It carries no media.
package live.hms.roomserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.Collections
import java.util.Timer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.schedule
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class RoomServer {
    private val gson = Gson()
    private val server = MockWebServer()
    private val lock = Any()
    private val rooms = HashMap<String, Room>()
    private val outbox = ArrayList<Pair<Peer, String>>()
    private val timer = Timer("roomserver-grace", true)
    private var sdpVersion = 0L
    private var stopped = false

    /** Flags sent as the init config's enabledFlags (e.g. "simulcast", "subscribeDegradation"). */
    val enabledFlags: MutableList<String> = CopyOnWriteArrayList()

    /** Tokens whose WebSocket upgrade is refused with 401. */
    val refusedTokens: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Roles every policy names, beside the roles of the room's peers. */
    val roles: MutableSet<String> = Collections.synchronizedSet(linkedSetOf("host", "guest"))

    /** Analytics events posted over HTTP to [analyticsEndpoint]. */
    val analyticsEvents: MutableList<JsonElement> = CopyOnWriteArrayList()

    /** How long a joined peer whose socket failed stays in the room, waiting for its reconnect. */
    var reconnectGraceMillis = 10_000L

    val initEndpoint: String get() = server.url("/init").toString()
    val analyticsEndpoint: String get() = server.url("/analytics").toString()
    private val socketEndpoint: String get() = server.url("/ws").toString().replaceFirst("http", "ws")

    fun start(): RoomServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                return when (url.encodedPath) {
                    "/init" -> init(url.queryParameter("token") ?: request.getHeader("Authorization")?.removePrefix("Bearer "))
                    "/ws" -> upgrade(url.queryParameter("peer"), url.queryParameter("token"))
                    "/analytics" -> {
                        when (val body = JsonParser.parseString(request.body.readUtf8())) {
                            is JsonArray -> analyticsEvents.addAll(body)
                            else -> analyticsEvents.add(body)
                        }
                        json(JsonObject())
                    }
                    "/speedtest" -> MockResponse().setBody(okio.Buffer().write(ByteArray(SPEED_TEST_BYTES)))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        return this
    }

    fun shutdown() {
        synchronized(lock) { stopped = true }
        server.shutdown()
        timer.cancel()
    }

    /** Breaks the peer's socket as a lost network would; the peer stays joined for [reconnectGraceMillis]. */
    fun dropSocket(peerId: String) = synchronized(lock) {
        rooms.values.firstNotNullOfOrNull { it.peers[peerId] }?.socket?.drop()
    }

    /** Tells the peer's room that its audio is heard at [level] (`active-speakers`); the stand-in hears no media itself. */
    fun speak(peerId: String, level: Int) = synchronized(lock) {
        val peer = rooms.values.firstNotNullOfOrNull { it.peers[peerId] } ?: return@synchronized
        val speakers = peer.tracks.filterValues { it.str("type") == "audio" }.keys
            .map { obj("peer_id" to peer.id, "track_id" to it, "level" to level) }
        joined(peer.room).forEach { send(it, "active-speakers", obj("speaker-list" to speakers)) }
        flush()
    }

    /**
     * Breaks a socket as a lost network does, by closing its TCP stream: a server-side socket has no call to cancel(),
     * and MockWebServer keeps its streams private. Its reader then fails, and both ends hear onFailure.
     */
    private fun WebSocket.drop() {
        val streams = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }.get(this)
        (streams as RealWebSocket.Streams?)?.source?.close()
    }

    private class Claims(val room: String, val role: String, val user: String)

    private class Room(val id: String) {
        val sessionId = UUID.randomUUID().toString()
        val startedAt = System.currentTimeMillis()
        val peers = LinkedHashMap<String, Peer>()
        val roleRequests = HashMap<String, Pair<String, String>>()
        var browserRecording = false
        var rtmp = false
        var rtmpStartedAt: Long? = null
        var rtmpStoppedAt: Long? = null
        var hlsVariants: JsonArray? = null
        var metadata: String? = null
        var locked = false
    }

    private class Peer(val id: String, val userId: String, var role: String, val room: Room, var socket: WebSocket?) {
        var name = ""
        var data: String? = null
        var joined = false
        val tracks = LinkedHashMap<String, JsonObject>()
        /** A subscribe offer is out and its answer not back yet; [offerAgain] marks a change made meanwhile. */
        var offering = false
        var offerAgain = false
    }

    private class Refusal(val code: Int, message: String) : Exception(message)

    //region HTTP
    private fun init(token: String?): MockResponse {
        if (token == null || claims(token) == null) return MockResponse().setResponseCode(401)
        return json(obj(
            "endpoint" to socketEndpoint,
            "rtcConfiguration" to obj("ice_servers" to JsonArray()),
            "config" to obj(
                "enabledFlags" to enabledFlags.toList(),
                // The preview speed test downloads /speedtest; a score needs at least `low` kB/s.
                "networkHealth" to obj(
                    "url" to server.url("/speedtest").toString(),
                    "timeout" to 10_000,
                    "scoreMap" to mapOf(
                        1 to obj("low" to 0, "high" to 100), 2 to obj("low" to 100, "high" to 300),
                        3 to obj("low" to 300, "high" to 600), 4 to obj("low" to 600, "high" to 1000),
                        5 to obj("low" to 1000),
                    ),
                ),
            ),
        ))
    }

    private fun upgrade(peerId: String?, token: String?): MockResponse {
        val claims = token?.let(::claims)
        if (claims == null || token in refusedTokens) return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(Connection(peerId ?: claims.user, claims))
    }

    private fun json(body: JsonObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    //endregion

    private inner class Connection(val peerId: String, val claims: Claims) : WebSocketListener() {
        private fun peerOf(ws: WebSocket) = rooms[claims.room]?.peers?.get(peerId)?.takeIf { it.socket === ws }

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            val room = rooms.getOrPut(claims.room) { Room(claims.room) }
            val known = room.peers[peerId]
            val peer = if (known != null) {
                // A reconnect: the peer keeps its place, tracks and join.
                known.socket?.takeIf { it !== webSocket }?.drop()
                known.socket = webSocket
                known.offering = false
                known
            } else {
                Peer(peerId, claims.user, claims.role, room, webSocket).also { room.peers[peerId] = it }
            }
            send(peer, "on-policy-change", policy(peer))
            if (peer.joined) {
                send(peer, "peer-list", peerList(peer))
                sendSubscribeOffer(peer)
            }
            flush()
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val peer = peerOf(webSocket) ?: return
            val message = JsonParser.parseString(text).asJsonObject
            handle(peer, message)
            flush()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(lock) {
                peerOf(webSocket)?.let(::leave)
                flush()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?): Unit = synchronized(lock) {
            val peer = peerOf(webSocket) ?: return
            if (!peer.joined || stopped) return leave(peer)
            peer.socket = null
            timer.schedule(reconnectGraceMillis) {
                synchronized(lock) {
                    if (peer.socket == null) leave(peer)
                    flush()
                }
            }
        }
    }

    //region JSON-RPC
    private fun handle(peer: Peer, message: JsonObject) {
        val method = message.str("method") ?: return
        val id = message["id"]?.takeUnless { it.isJsonNull }
        val params = message.obj("params") ?: JsonObject()
        val reply = JsonObject().apply { addProperty("jsonrpc", "2.0") }
        try {
            reply.add("result", call(peer, method, params))
        } catch (e: Refusal) {
            reply.add("error", obj("code" to e.code, "message" to e.message))
        }
        // The reply goes out before the notifications the call caused.
        if (id != null) {
            reply.add("id", id)
            peer.socket?.send(reply.toString())
        }
    }

    private fun call(peer: Peer, method: String, p: JsonObject): JsonObject {
        val room = peer.room
        val now = System.currentTimeMillis()
        when (method) {
            "join" -> return join(peer, p)
            "offer" -> return offer(peer, p)
            // No media flows through the stand-in, so candidates and analytics need nothing more.
            "trickle", "analytics" -> {}
            "answer" -> {
                peer.offering = false
                if (peer.offerAgain) sendSubscribeOffer(peer)
            }
            "leave" -> leave(peer)
            "track-update" -> {
                val tracks = JsonObject()
                p.obj("tracks")?.entrySet()?.filter { it.key in peer.tracks }?.forEach { (id, t) ->
                    peer.tracks[id] = t.asJsonObject
                    tracks.add(id, t)
                }
                if (tracks.size() > 0) others(peer).forEach { send(it, "on-track-update", trackMetadata(peer, tracks)) }
            }
            "broadcast" -> {
                val to = p.str("peer_id")
                val roleNames = p.strings("roles")
                val recipients = when {
                    to != null -> listOf(room.peers[to] ?: throw Refusal(404, "Peer $to not found"))
                    roleNames.isNotEmpty() -> others(peer).filter { it.role in roleNames }
                    else -> others(peer)
                }
                val broadcast = obj(
                    "peer" to obj("peer_id" to peer.id, "info" to info(peer)),
                    "private" to (to != null),
                    "roles" to roleNames.takeIf { to == null && it.isNotEmpty() },
                    "timestamp" to now,
                    "info" to p.obj("info"),
                )
                recipients.forEach { send(it, "on-broadcast", broadcast) }
                return obj("timestamp" to now)
            }
            "role-change-request" -> {
                val target = target(room, p.str("requested_for"))
                val role = p.str("role")?.takeIf { it in knownRoles(room) } ?: throw Refusal(400, "Unknown role")
                if (p.bool("force")) {
                    changeRole(target, role)
                } else {
                    val token = UUID.randomUUID().toString()
                    room.roleRequests[token] = target.id to role
                    send(target, "on-role-change-request", obj("requested_by" to peer.id, "role" to role, "token" to token))
                }
            }
            "role-change" -> {
                val (peerId, role) = room.roleRequests[p.str("token")]?.takeIf { it.first == peer.id }
                    ?: throw Refusal(404, "No role change request for this token")
                if (p.str("role") != role) throw Refusal(400, "Role differs from the request")
                room.roleRequests.remove(p.str("token"))
                changeRole(room.peers.getValue(peerId), role)
            }
            "on-peer-leave-request" -> {
                val target = target(room, p.str("requested_for"))
                send(target, "on-peer-leave-request", removal(peer, p.str("reason"), roomEnd = false))
            }
            "end-room" -> {
                room.locked = p.bool("lock")
                room.peers.values.filter { it !== peer }.forEach {
                    send(it, "on-peer-leave-request", removal(peer, p.str("reason"), roomEnd = true))
                }
            }
            "track-update-request" -> {
                val target = target(room, p.str("requested_for"))
                send(target, "on-track-update-request", obj(
                    "requested_by" to peer.id, "track_id" to p.str("track_id"),
                    "stream_id" to p.str("stream_id"), "mute" to p.bool("mute"),
                ))
            }
            "change-track-mute-state-request" -> {
                val roleNames = p.strings("roles")
                val request = obj(
                    "requested_by" to peer.id, "roles" to p["roles"], "type" to p["type"],
                    "source" to p["source"], "value" to p.bool("value"),
                )
                others(peer).filter { roleNames.isEmpty() || it.role in roleNames }
                    .forEach { send(it, "on-change-track-mute-state-request", request) }
            }
            "rtmp-start" -> {
                val rtmp = p.strings("rtmp_urls").isNotEmpty()
                val record = p.bool("record")
                if (!rtmp && !record) throw Refusal(400, "Neither RTMP URLs nor recording asked for")
                if (rtmp) {
                    room.rtmp = true
                    room.rtmpStartedAt = now
                    room.rtmpStoppedAt = null
                    joined(room).forEach { send(it, "on-rtmp-start", obj("started_at" to now)) }
                }
                if (record) {
                    room.browserRecording = true
                    joined(room).forEach { send(it, "on-record-start", obj("type" to "browser", "started_at" to now)) }
                }
            }
            "rtmp-stop" -> {
                if (!room.rtmp && !room.browserRecording) throw Refusal(400, "Neither RTMP nor recording is running")
                if (room.rtmp) {
                    room.rtmp = false
                    room.rtmpStoppedAt = now
                    joined(room).forEach { send(it, "on-rtmp-stop", obj("stopped_at" to now)) }
                }
                if (room.browserRecording) {
                    room.browserRecording = false
                    joined(room).forEach { send(it, "on-record-stop", obj("type" to "browser", "stopped_at" to now)) }
                }
            }
            "hls-start" -> {
                val asked = p["variants"]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().apply { add(JsonObject()) }
                val variants = JsonArray()
                asked.forEachIndexed { i, v ->
                    val variant = v.asJsonObject
                    variants.add(obj(
                        "meeting_url" to variant.str("meeting_url"),
                        "metadata" to (variant.str("metadata") ?: ""),
                        "url" to server.url("/hls/${room.id}/$i/master.m3u8").toString(),
                        "started_at" to now,
                    ))
                }
                room.hlsVariants = variants
                val start = obj("variants" to variants, "hls_recording" to p["hls_recording"])
                joined(room).forEach { send(it, "on-hls-start", start) }
            }
            "hls-stop" -> {
                val variants = room.hlsVariants ?: throw Refusal(400, "HLS is not running")
                room.hlsVariants = null
                joined(room).forEach { send(it, "on-hls-stop", obj("variants" to variants)) }
            }
            "peer-update" -> {
                p.str("name")?.let { peer.name = it }
                p.str("data")?.let { peer.data = it }
                // The sender learns of its own change from the reply.
                others(peer).forEach { send(it, "on-peer-update", peerJson(peer)) }
            }
            "set-metadata" -> room.metadata = p.str("data")
            "get-metadata" -> return obj("data" to room.metadata, "version" to (p.str("version") ?: "1.0"))
            else -> throw Refusal(-32601, "Method not found: $method")
        }
        return JsonObject()
    }

    private fun join(peer: Peer, p: JsonObject): JsonObject {
        if (peer.room.locked) throw Refusal(403, "Room is locked")
        peer.name = p.str("name") ?: ""
        peer.data = p.str("data")
        peer.joined = true
        send(peer, "peer-list", peerList(peer))
        // The SDK routes no "on-peer-join"; it learns of a new peer from "on-peer-update".
        others(peer).forEach { send(it, "on-peer-update", peerJson(peer)) }
        sendSubscribeOffer(peer)
        return answer(p.obj("offer"))
    }

    /** A publish offer: its tracks become the peer's tracks; the others hear of new ones and get a new offer. */
    private fun offer(peer: Peer, p: JsonObject): JsonObject {
        val tracks = p.obj("tracks") ?: JsonObject()
        val added = JsonObject()
        tracks.entrySet().filter { it.key !in peer.tracks }.forEach { added.add(it.key, it.value) }
        val changed = added.size() > 0 || peer.tracks.keys.any { !tracks.has(it) }
        peer.tracks.clear()
        tracks.entrySet().forEach { peer.tracks[it.key] = it.value.asJsonObject }
        if (added.size() > 0) others(peer).forEach { send(it, "on-track-add", trackMetadata(peer, added)) }
        if (changed) others(peer).forEach(::sendSubscribeOffer)
        return answer(p.obj("desc"))
    }

    private fun leave(peer: Peer) {
        val room = peer.room
        if (room.peers[peer.id] !== peer) return
        room.peers.remove(peer.id)
        if (peer.joined) {
            val others = others(peer)
            others.forEach { send(it, "on-peer-leave", obj("peer_id" to peer.id, "role" to peer.role, "info" to info(peer))) }
            if (peer.tracks.isNotEmpty()) others.forEach(::sendSubscribeOffer)
        }
        if (room.peers.isEmpty() && !room.locked) rooms.remove(room.id)
    }

    private fun changeRole(peer: Peer, role: String) {
        peer.role = role
        send(peer, "on-policy-change", policy(peer))
        others(peer).forEach { send(it, "on-peer-update", peerJson(peer)) }
    }

    private fun target(room: Room, peerId: String?) = room.peers[peerId] ?: throw Refusal(404, "Peer $peerId not found")
    //endregion

    //region Messages
    private fun send(peer: Peer, method: String, params: JsonObject) {
        outbox.add(peer to obj("jsonrpc" to "2.0", "method" to method, "params" to params).toString())
    }

    private fun flush() {
        outbox.forEach { (peer, text) -> peer.socket?.send(text) }
        outbox.clear()
    }

    private fun joined(room: Room) = room.peers.values.filter { it.joined }
    private fun others(peer: Peer) = joined(peer.room).filter { it !== peer }
    private fun knownRoles(room: Room) = roles.toList() + room.peers.values.map { it.role }.filter { it !in roles }

    private fun policy(peer: Peer): JsonObject {
        val names = knownRoles(peer.room)
        return obj(
            "name" to peer.role,
            "known_roles" to JsonObject().apply { names.forEach { add(it, roleJson(it, names)) } },
            "template_id" to "template-${peer.room.id}",
        )
    }

    private fun roleJson(name: String, all: List<String>) = obj(
        "name" to name,
        "priority" to 1,
        "permissions" to obj(
            "endRoom" to true, "removeOthers" to true, "unmute" to true, "mute" to true, "changeRole" to true,
            "browserRecording" to true, "rtmpStreaming" to true, "hlsStreaming" to true,
        ),
        "publishParams" to obj(
            "allowed" to listOf("audio", "video", "screen"),
            "audio" to obj("bitRate" to 32, "codec" to "opus"),
            "video" to obj("bitRate" to 400, "codec" to "vp8", "frameRate" to 30, "width" to 640, "height" to 480),
            "screen" to obj("codec" to "vp8", "frameRate" to 10, "width" to 1920, "height" to 1080),
        ),
        "subscribeParams" to obj("subscribeTo" to all, "maxSubsBitRate" to 3200),
    )

    private fun info(peer: Peer) = obj("name" to peer.name, "data" to peer.data, "user_id" to peer.userId)

    private fun peerJson(peer: Peer) = obj(
        "peer_id" to peer.id, "role" to peer.role, "info" to info(peer),
        "tracks" to JsonObject().apply { peer.tracks.forEach { (id, t) -> add(id, t) } },
    )

    private fun trackMetadata(peer: Peer, tracks: JsonObject) =
        obj("peer" to obj("peer_id" to peer.id, "info" to info(peer)), "tracks" to tracks)

    private fun removal(by: Peer, reason: String?, roomEnd: Boolean) =
        obj("reason" to (reason ?: ""), "requested_by" to by.id, "timeout" to 0, "room_end" to roomEnd)

    private fun peerList(peer: Peer): JsonObject {
        val room = peer.room
        val joined = joined(room)
        return obj(
            // The SDK reads this timestamp as an Int: seconds.
            "timestamp" to System.currentTimeMillis() / 1000,
            "peer_count" to joined.size,
            "peers" to JsonObject().apply { others(peer).forEach { add(it.id, peerJson(it)) } },
            "room" to obj(
                "room_id" to room.id, "session_id" to room.sessionId, "name" to room.id,
                "started_at" to room.startedAt,
                "recording" to obj("sfu" to obj("enabled" to false), "beam" to obj("enabled" to room.browserRecording)),
                "streaming" to obj(
                    "rtmp" to obj("enabled" to room.rtmp, "started_at" to room.rtmpStartedAt, "stopped_at" to room.rtmpStoppedAt),
                    "hls" to obj("enabled" to (room.hlsVariants != null), "variants" to (room.hlsVariants ?: JsonArray())),
                ),
                "peer_count" to joined.size,
            ),
        )
    }
    //endregion

    //region SDP
    /** The answer to a publish offer: its media sections, received only. */
    private fun answer(offer: JsonObject?): JsonObject {
        val sdp = offer?.str("sdp") ?: return JsonObject()
        // The answer keeps only the m=, a=mid: and a=msid: lines and adds a=recvonly; unlike a
        // WebRTC answer from a media server, it has no ICE credentials, DTLS fingerprint or codec
        // lines.
        val answer = StringBuilder(sdpHead())
        sdp.lines().forEach { line ->
            if (line.startsWith("m=") || line.startsWith("a=mid:") || line.startsWith("a=msid:")) answer.append(line).append("\r\n")
            if (line.startsWith("m=audio") || line.startsWith("m=video")) answer.append("a=recvonly\r\n")
        }
        return obj("type" to "answer", "sdp" to answer.toString())
    }

    /** An offer to [peer]'s subscribe connection naming every track the other joined peers publish. */
    private fun sendSubscribeOffer(peer: Peer) {
        // As an SFU does, one offer at a time: a change while one is out is offered once its answer is back.
        if (peer.offering) {
            peer.offerAgain = true
            return
        }
        peer.offering = true
        peer.offerAgain = false
        // Like the answer, this offer names no ICE credentials, DTLS fingerprint or codec
        // mappings, which a WebRTC offer from a media server carries.
        val sdp = StringBuilder(sdpHead()).append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:0\r\n")
        var mid = 1
        others(peer).flatMap { it.tracks.values }.forEach { t ->
            val kind = t.str("type")
            sdp.append("m=$kind 9 UDP/TLS/RTP/SAVPF ${if (kind == "audio") 111 else 96}\r\n")
                .append("a=mid:${mid++}\r\na=sendonly\r\n")
                .append("a=msid:${t.str("stream_id")} ${t.str("track_id")}\r\n")
        }
        send(peer, "offer", obj("type" to "offer", "sdp" to sdp.toString()))
    }

    private fun sdpHead() = "v=0\r\no=- ${++sdpVersion} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
    //endregion

    //region JSON
    private fun obj(vararg entries: Pair<String, Any?>) = JsonObject().apply {
        entries.forEach { (k, v) -> if (v != null) add(k, v as? JsonElement ?: gson.toJsonTree(v)) }
    }

    private fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.bool(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
    private fun JsonObject.obj(key: String) = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
    private fun JsonObject.strings(key: String) =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()

    private fun claims(token: String): Claims? = runCatching {
        val payload = JsonParser.parseString(String(Base64.getUrlDecoder().decode(token.split(".")[1]))).asJsonObject
        Claims(payload.str("room_id")!!, payload.str("role")!!, payload.str("user_id")!!)
    }.getOrNull()
    //endregion

    companion object {
        private const val SPEED_TEST_BYTES = 512 * 1024

        /** An unsigned three-part JWT for [user] in [room] with [role]; the SDK only decodes it. */
        fun token(room: String, role: String, user: String): String {
            val payload = JsonObject().apply {
                addProperty("room_id", room)
                addProperty("role", role)
                addProperty("user_id", user)
                addProperty("type", "app")
                addProperty("iat", System.currentTimeMillis() / 1000)
                addProperty("jti", UUID.randomUUID().toString())
            }
            val encoder = Base64.getUrlEncoder().withoutPadding()
            return listOf("""{"alg":"none","typ":"JWT"}""", payload.toString(), "stand-in")
                .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        }
    }
}
