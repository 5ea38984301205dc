/*
 * Runs a JSON-RPC signalling client over one OkHttp WebSocket that must first be opened with
 * open(). Each request gets an id and a pending CompletableDeferred in callbacks; onMessage
 * completes that deferred when a reply with the same id arrives, and call() then parses the result
 * with Gson. Fire-and-forget messages go through notify() with no id and no awaited reply.
 * Messages the server starts itself are handed to the observer on HMSCoroutineScope. Trickle
 * candidates are queued until join() succeeds, and most requests run inside withRetry.
 */
package live.hms.video.signal.jsonrpc

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.retryWhen
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEvent
import live.hms.video.factories.OkHttpFactory
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.IRetryAttemptTracking
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.signal.ISignal
import live.hms.video.signal.ISignalEventsObserver
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.signal.jsonrpc.models.JsonRpcRequest
import live.hms.video.signal.jsonrpc.models.SessionMetadataResult
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.IdHelper
import live.hms.video.utils.exceptionSurfacer
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Implements ISignal and also acts as the socket's own listener, so its state is shared between
 * suspending callers and the listener callbacks.
 */
@Suppress("TooManyFunctions")
class JSONRpcSignal(override val observer: ISignalEventsObserver) : HMSWebSocketListener(), ISignal {

    companion object {
        private const val TAG = "JsonRPCSignal"
    }

    /**
     * Set true only after open() gets a successful onOpen, and cleared by onFailure and onClosed;
     * close() and leave() do nothing while it is false.
     */
    private var _isConnected = false
    override val isConnected: Boolean
        get() = _isConnected

    //region Signal State
    //region WebSocket Callbacks
    private var webSocketOpenDeferred: CompletableDeferred<Boolean> = CompletableDeferred()
    /**
     * Completed by the first "on-policy-change" method message; onFailure fails it if it is still
     * pending and then swaps in a fresh one.
     */
    private var onRoleChangeDeferred: CompletableDeferred<Boolean> = CompletableDeferred()
    //endregion

    //region Pending Callbacks
    private data class Callback(
        val deferred: CompletableDeferred<String>,
        val message: String,
        val method: HMSSignalMethod
    )

    //endregion

    private var socket: WebSocket? = null
    /**
     * Maps each request id to its pending reply. A ConcurrentHashMap is used because callers add
     * entries while onMessage removes them, and both call() and onMessage may remove the same id,
     * which is harmless.
     */
    private val callbacks = ConcurrentHashMap<String, Callback>()
    /**
     * Guarded by its own monitor together with isJoinCompleted, so trickle() and the flush in
     * join() cannot interleave.
     */
    private val pendingTrickle = arrayListOf<HMSTrickle>()
    /**
     * Set true only by join(); nothing in this class sets it back to false.
     */
    private var isJoinCompleted = false
    //endregion

    private suspend fun <T> call(method: HMSSignalMethod, params: HMSParams?, c: Class<T>): T {
        // The same id is echoed in the reply's "id" field, which onMessage uses to find this
        // entry.
        val id = IdHelper.makeCallSignalId()

        val deferred = CompletableDeferred<String>()

        val message = JsonRpcRequest(id, method, params).toJson()

        // Registered before sending, so a reply that comes back very quickly still finds its
        // entry.
        callbacks[id] = Callback(
            deferred = deferred,
            message = message,
            method = method
        )
        try {
            HMSLogger.v(TAG, "Sending ws message: [size=${message.length}] $message")
            // A null socket throws UninitializedPropertyAccessException, which the catch below
            // turns into NotConnected. A refused send instead fails the deferred, so await()
            // throws WebSocketConnectionLost, which is not caught here.
            sendSocketMessage(socket = socket ?: throw UninitializedPropertyAccessException(), message = message, deferred = deferred)

            // Suspends until onMessage completes the deferred with the raw "result" JSON text or
            // fails it. There is no timeout at this level.
            val result = deferred.await()
            // Callers that ignore the reply's content still pass a class such as JsonObject, so
            // the text only has to parse.
            return GsonUtils.gson.fromJson(result, c)
        } catch (e: UninitializedPropertyAccessException) {
            throw ErrorFactory.GenericErrors.NotConnected(
                ErrorFactory.Action.NONE,
                "Websocket was either not initialized or not connected"
            )
        } finally {
            // Runs on success, error and cancellation, so entries never stay behind after the
            // caller stops waiting.
            callbacks.remove(id)
        }
    }

    /**
     * Sends one text frame. Requests pass their deferred so that a false return from send fails
     * them; notifications pass none, so a refused send is dropped without a trace.
     */
    private fun sendSocketMessage(
        socket: WebSocket?,
        message: String,
        deferred: CompletableDeferred<String>? = null
    ) {
        // A null socket gives null here, not false, so only an explicit send refusal fails the
        // call here; call() fails a request on a null socket before sending.
        val sendResultIsSuccessful = socket?.send(message)
        if (sendResultIsSuccessful == false && deferred != null) {
            deferred.completeExceptionally(
                ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(
                    ErrorFactory.Action.NONE,
                    "WebSocket Disconnected"
                )
            )
        }
    }

    /**
     * Has no id and no callbacks entry, so nothing waits for or matches a reply; on a null socket
     * the message is dropped.
     */
    private fun notify(method: HMSSignalMethod, params: HMSParams) {
        val message = JsonRpcRequest(method, params).toJson()
        HMSLogger.v(TAG, "Sending ws message: [size=${message.length}] $message")
        sendSocketMessage(socket, message)
    }

    //region Client Methods

    override suspend fun open(uri: String) {
        HMSLogger.d(TAG, "open: Connecting WebSocket to endpoint=$uri ⏰")
        // A deferred left completed by an earlier open, whether it succeeded or failed, would make
        // await() return at once, so a fresh one is made for the new socket.
        if (webSocketOpenDeferred.isCompleted) {
            webSocketOpenDeferred = CompletableDeferred()
        }
        // Passing this as the listener means onOpen or onFailure settles webSocketOpenDeferred.
        socket = OkHttpFactory.makeWebSocket(uri, this)
        // Wait for websocket connection
        webSocketOpenDeferred.await()
        // Reached only if onOpen completed the deferred. If onFailure failed it, await() throws
        // and the flag stays false.
        _isConnected = true
        HMSLogger.d(TAG, "open: WebSocket connected to endpoint=$uri ✅")
    }

    override suspend fun join(
        name: String,
        data: String,
        serverSideSubscribeDegradation: Boolean,
        offer: HMSSessionDescription?,
        retryAttemptTracking: IRetryAttemptTracking?,
        simulcastEnabled: Boolean
    ): HMSSessionDescription {
        val params =
            HMSParams.Join(
                name = name,
                data = data,
                offer = offer,
                serverSideSubscribeDegradation = serverSideSubscribeDegradation,
                simulcast = simulcastEnabled
            )
        // Retries the JOIN request under the JOIN_RETRIES event name. If every attempt fails, the
        // exception leaves here and queued trickles stay in the list.
        val res = withRetry(
            task = { call(HMSSignalMethod.JOIN, params, HMSSessionDescription::class.java) },
            dependencyCheck = observer::getDependency,
            name = EVENT_TYPE.JOIN_RETRIES,
            retryAttemptTracking = retryAttemptTracking
        )
        // Uses the same lock as trickle(), so no candidate can be added to the list after this
        // flush and then stay stuck there.
        synchronized(pendingTrickle) {
            isJoinCompleted = true
            // trickle() takes the same monitor again, which is allowed because JVM monitors are
            // reentrant. Since isJoinCompleted is already true, each queued candidate is sent at
            // once, in its original order.
            pendingTrickle.forEach {
                trickle(it)
            }
            pendingTrickle.clear()
        }
        return res
    }

    override suspend fun offer(
        offer: HMSSessionDescription,
        tracks: List<HMSNotifications.Track>
    ): HMSSessionDescription {
        val tracksMap = HashMap<String, HMSNotifications.Track>()
        for (track in tracks) {
            // Plain substring test on the SDP text. For example, with tracks "a1" and "b2" and an
            // SDP that mentions only "a1", the map holds just "a1".
            if (offer.description.contains(track.trackId)) {
                tracksMap[track.trackId] = track
            }
        }
        val params = HMSParams.SendOffer(offer, tracksMap)

        // Passes null instead of the default SignalDisconnect failure category to withRetry.
        return withRetry(
            task = {
                call(
                    HMSSignalMethod.OFFER,
                    params,
                    HMSSessionDescription::class.java
                )
            },
            dependencyCheck = observer::getDependency,
            tfcDependency = null
        )
    }

    override fun answer(answer: HMSSessionDescription) {
        // Sent with notify(), so no reply is awaited and a failed send is not reported.
        notify(HMSSignalMethod.ANSWER, HMSParams.Answer(answer))
    }

    override fun trickle(trickle: HMSTrickle) {
        synchronized(pendingTrickle) {
            // Before join completes, candidates are held back and sent later in order by join().
            if (isJoinCompleted) {
                notify(HMSSignalMethod.TRICKLE, HMSParams.Trickle.from(trickle))
            } else {
                pendingTrickle.add(trickle)
            }
        }
    }

    override suspend fun sendMessage(params: HMSParams) {
        // The BROADCAST reply is parsed only as a JsonObject and then discarded; failures still
        // throw from withRetry.
        withRetry(
            task = {
                call(HMSSignalMethod.BROADCAST, params, JsonObject::class.java)
            },
            dependencyCheck = observer::getDependency
        )
    }

    override fun trackUpdate(tracks: List<HMSNotifications.Track>) {
        val tracksMap = HashMap<String, HMSNotifications.Track>()
        // Keyed by trackId, so if two entries share an id, the later one wins.
        for (track in tracks) {
            tracksMap[track.trackId] = track
        }
        val params = HMSParams.TrackUpdate(tracksMap)
        notify(HMSSignalMethod.TRACK_UPDATE, params)
    }

    /**
     * Does nothing if the socket is not connected.
     */
    override suspend fun leave(notifyServer: Boolean) {
        // The flag is set only when a socket is closed here, so the failure callback of that
        // close is swallowed until onClosed or onFailure resets it.
        if (isConnected) {
            isLeaveInProgress = true
            if (notifyServer) {
                // Sent before close() so that this frame is queued ahead of the close frame on the
                // same socket.
                notify(HMSSignalMethod.LEAVE, HMSParams.Leave("1.0"))
            }
            close()
        }
    }

    override suspend fun roleChangeRequest(forPeerId: String, force: Boolean, role: String) {
        // Asks the server to move forPeerId to role; force is passed through to the server
        // unchanged.
        withRetry(task = {
            call(
                HMSSignalMethod.ROLE_CHANGE_REQUEST,
                HMSParams.RoleChangeRequest(requested_for = forPeerId, force = force, roleName = role),
                JsonObject::class.java
            )
        }, dependencyCheck = observer::getDependency)
    }

    override suspend fun roleChangeAccept(token: String, role: String) {
        // The token is passed back unchanged along with the accepted role name.
        withRetry(task = {
            call(
                HMSSignalMethod.ROLE_CHANGE,
                HMSParams.RoleChangeAccept(token = token, roleName = role),
                JsonObject::class.java
            )
        }, dependencyCheck = observer::getDependency)
    }

    override suspend fun removePeer(peerId: String, reason: String) {
        // Waits for the server to acknowledge the removal; the body of the reply is not used.
        withRetry(
            task = {
                call(
                    HMSSignalMethod.PEER_LEAVE_REQUEST,
                    HMSParams.RemovePeerRequest(peerId, reason),
                    JsonObject::class.java
                )
            },
            dependencyCheck = observer::getDependency
        )
    }

    override suspend fun endRoom(reason: String, lock: Boolean): Boolean {
        withRetry(
            task = {
                call(
                    HMSSignalMethod.END_ROOM,
                    HMSParams.EndRoomRequest(lock, reason),
                    JsonObject::class.java
                )
            },
            dependencyCheck = observer::getDependency
        )
        // Reached only when withRetry succeeded, since failures throw, so the result is never
        // false.
        return true
    }

    override suspend fun changeTrackState(hmsTrack: HMSTrack, peerId: String, mute: Boolean) {
        // Targets one track, identified by its track id and the id of its stream.
        withRetry(
            task = {
                call(
                    HMSSignalMethod.TRACK_UPDATE_REQUEST,
                    HMSParams.TrackUpdateRequest(
                        peerId,
                        hmsTrack.trackId,
                        hmsTrack.stream.id,
                        mute
                    ),
                    JsonObject::class.java
                )
            },
            dependencyCheck = observer::getDependency
        )
    }

    /**
     * Sends a bulk mute request with requestedForPeerId set to null. Null type, source or roles
     * are passed on as they are in the params.
     */
    override suspend fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        requestedByPeerId: String
    ) {
        withRetry(
            task = {
                call(
                    HMSSignalMethod.CHANGE_TRACK_MUTE_STATE_REQUEST,
                    HMSParams.TrackUpdateAllRequest(
                        requestedForPeerId = null,
                        roles = roles,
                        type = type,
                        source = source,
                        mute = mute
                    ),
                    JsonObject::class.java
                )
            },
            dependencyCheck = observer::getDependency
        )
    }

    override suspend fun startRtmpOrRecording(config: HMSRecordingConfig) {
        // Uses its own StartRtmpOrRecordingDependencyCheck instead of the observer's default
        // dependency lookup.
        withRetry(
            task = {
                call(
                    HMSSignalMethod.RTMP_START,
                    HMSParams.RtmpStart(
                        meetingUrl = config.meetingUrl,
                        rtmpUrls = config.rtmpUrls,
                        record = config.record,
                        resolution = config.resolution
                    ),
                    JSONObject::class.java
                )
            },
            dependencyCheck = StartRtmpOrRecordingDependencyCheck(observer)
        )
    }

    override suspend fun startHLSStreaming(config: HMSHLSConfig?) {
        // A null config gives null for both meeting URL variants and the recording config.
        withRetry(
            task = {
                call(
                    HMSSignalMethod.HLS_START,
                    HMSParams.HLSStart(
                        config?.meetingURLVariants, config?.hmsHlsRecordingConfig
                    ),
                    JSONObject::class.java
                )
            },
            dependencyCheck = observer::getDependency
        )
    }

    override suspend fun stopHLSStreaming(config: HMSHLSConfig?) {
        // Uses StopHlsStreamingDependencyCheck as its dependency check for retries.
        withRetry(
            task = {
                call(
                    HMSSignalMethod.HLS_STOP,
                    HMSParams.HLSStop(
                        config?.meetingURLVariants
                    ),
                    JSONObject::class.java
                )
            },
            dependencyCheck = StopHlsStreamingDependencyCheck(observer)
        )
    }

    override suspend fun stopRtmpAndRecording() {
        // The parsed reply is kept only so that it can be logged below.
        val res = withRetry(
            task = {
                call(
                    HMSSignalMethod.RTMP_STOP,
                    HMSParams.RtmpStop(),
                    JSONObject::class.java
                )
            },
            dependencyCheck = StopRtmpAndRecordingDependencyCheck(observer)
        )
        HMSLogger.d(TAG, "Result was $res")
    }

    override suspend fun changeName(name: String) {
        // PEER_UPDATE with only the name set; metadata is null, so only the name is sent for
        // update.
        withRetry(
            task = {
                call(
                    HMSSignalMethod.PEER_UPDATE,
                    HMSParams.PeerMetadataUpdate(name, null),
                    JSONObject::class.java
                )
            },
            dependencyCheck = observer::getDependency
        )
    }

    override suspend fun changeMetadata(metadata: String) {
        // Same PEER_UPDATE method as changeName, but with the name set to null and only the
        // metadata filled in.
        withRetry(
            task = {
                call(
                    HMSSignalMethod.PEER_UPDATE,
                    HMSParams.PeerMetadataUpdate(null, metadata),
                    JSONObject::class.java
                )
            },
            dependencyCheck = observer::getDependency
        )
    }

    override suspend fun getSessionMetadata(): SessionMetadataResult {
        // The only metadata call here whose reply is returned, parsed into SessionMetadataResult.
        return withRetry(
            task = {
                call(
                    HMSSignalMethod.GET_METADATA,
                    HMSParams.SessionMetadataRequest(),
                    SessionMetadataResult::class.java
                )
            },
            dependencyCheck = observer::getDependency
        )
    }

    override suspend fun changeSessionMetadata(metadata: String?) {
        // A null metadata value is sent as-is in SET_METADATA params.
        withRetry(
            task = {
                call(
                    HMSSignalMethod.SET_METADATA,
                    HMSParams.SetSessionMetadata(
                        metadata
                    ),
                    JSONObject::class.java
                )
            },
            dependencyCheck = observer::getDependency
        )
    }

    override fun event(event: AnalyticsEvent) {
        // Analytics events are fire-and-forget and are dropped when the socket is null.
        notify(HMSSignalMethod.ANALYTICS, HMSParams.Event.from(event))
    }

    override suspend fun close() {
        // This does not clear _isConnected itself; onClosed or onFailure does that once the socket
        // reports back.
        if (socket != null && isConnected) {
            HMSLogger.d(TAG, "close: closing socket")
            // Code 1000 is the WebSocket normal-closure status.
            socket?.close(1000, "Closing")
        } else {
            HMSLogger.w(TAG, "close: Socket not yet initialized, ignoring `close()` call")
        }
    }

    //endregion

    //region WebSocket Callbacks

    private var isLeaveInProgress = false

    //region HMSWebSocketListener
    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        // Releases the await() in open().
        webSocketOpenDeferred.complete(true)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        _isConnected = false
        // A pending role-change wait fails with the socket error instead of hanging, and the next
        // wait gets a fresh deferred.
        if (onRoleChangeDeferred.isActive) {
            onRoleChangeDeferred.completeExceptionally(t)
        }
        onRoleChangeDeferred = CompletableDeferred()

        // Runs after the connection flag and role-change reset, so a leave still leaves the signal
        // marked disconnected, but the failure is not reported.
        if (isLeaveInProgress) {
            isLeaveInProgress = false
            return
        }
        super.onFailure(webSocket, t, response)
        var signalError: HMSException =
            ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(
                ErrorFactory.Action.NONE,
                description = t.message ?: "WebSocket Disconnected",
                cause = t
            )
        // An HTTP 401 or 403 on the upgrade becomes an INIT HTTPError that carries the endpoint,
        // the code and the response text.
        if (response != null && (response.code == 401 || response.code == 403)) {
            signalError = ErrorFactory.InitAPIErrors.HTTPError(
                response.code,
                ErrorFactory.Action.INIT,
                "Token Not Authorized",
                t,
                hashMapOf(
                    "endpoint" to "${socket?.request()?.url}",
                    "response_code" to response.code,
                    "response" to response.toString()
                )
            )
        }
        // After a successful open, failures go to the observer. During open, they fail the
        // deferred, so open() throws this error instead.
        if (webSocketOpenDeferred.isCompleted) {
            observer.onFailure(signalError)
        } else {
            webSocketOpenDeferred.completeExceptionally(signalError)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)

        // Every frame is parsed as a JSON object; the "id" and "method" fields decide where it
        // goes.
        val response = GsonUtils.gson.fromJson(text, JsonObject::class.java)
        if (response.has("id")) {
            val id = response["id"].asString
            // An id with no pending entry, for example one whose caller already gave up, is
            // forwarded to the observer as a notification.
            if (callbacks.containsKey(id)) {
                val cb = callbacks.remove(id)!!

                // The result is kept as raw JSON text; for example, "result":{"sdp":"x"} gives the
                // text {"sdp":"x"}, which call() parses.
                if (response.has("result")) {
                    cb.deferred.complete(response["result"].toString())
                } else {
                    HMSLogger.e(TAG, "Server Side Error: [size=${text.length}] $text")
                    // Without "result", the error object's code and message become ServerErrors,
                    // with an action chosen from the request's method.
                    val error =
                        response["error"]
                            .asJsonObject
                    cb.deferred.completeExceptionally(
                        ErrorFactory.WebsocketMethodErrors.ServerErrors(
                            code = error["code"].asInt,
                            action = cb.method.toErrorAction(),
                            description = error["message"].asString
                        )
                    )
                }
            } else {
                // Launched on HMSCoroutineScope so that observer work does not run inside the
                // listener callback; exceptionSurfacer handles exceptions thrown there.
                HMSCoroutineScope.launch(exceptionSurfacer(TAG)) {
                    observer.onNotification(response)
                }
            }
        } else if (response.has("method")) {
            val methodStr = response["method"].asString
            // Only the first policy change completes a given deferred; later ones still go on to
            // the normal dispatch below.
            if (methodStr == "on-policy-change" && !onRoleChangeDeferred.isCompleted) {
                onRoleChangeDeferred.complete(true)
            }
            val method = HMSSignalMethod.from(methodStr)
            // SDK notifications skip params parsing and reach the observer as the whole raw
            // message.
            if (method == HMSSignalMethod.SDK_NOTIFICATION) {
                HMSCoroutineScope.launch(exceptionSurfacer(TAG)) {
                    observer.onNotification(response)
                }
                return
            }
            // Converts the params into the HMSParams subtype for this method; the casts below rely
            // on that pairing.
            val params = HMSParams.fromReceivedParams(method, response["params"].asJsonObject)

            if (params is HMSParams.Unsupported) {
                HMSLogger.w(TAG, "Ignoring unsupported notification: ${response["params"]}")
                return
            }
            HMSLogger.v(TAG, "[method=$method] Received params=$params")

            when (method) {
                HMSSignalMethod.OFFER -> {
                    HMSCoroutineScope.launch {
                        observer.onOffer((params as HMSParams.Offer).toSDP())
                    }
                }

                HMSSignalMethod.TRICKLE -> {
                    HMSCoroutineScope.launch {
                        observer.onTrickle((params as HMSParams.Trickle).toTrickle())
                    }
                }

                HMSSignalMethod.SERVER_ERROR -> {
                    // Server error notifications are handled by JSONRpcSignalOnMessageError, which
                    // gets the params, this signal and the method.
                    HMSCoroutineScope.launch(block = JSONRpcSignalOnMessageError(params, this@JSONRpcSignal, method))
                }

                else -> {
                    HMSLogger.w(
                        TAG,
                        "Received unknown $method message from server, [size=${text.length}] $text"
                    )
                }
            }
        } else {
            // A frame with neither field is only logged.
            HMSLogger.w(
                TAG,
                "WebSocket message has no `method` or `id` field, " + "message=$response"
            )
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        // Clears the leave flag so that a later, unrelated failure is reported again.
        isLeaveInProgress = false
        _isConnected = false
    }
    //endregion
    //endregion

    private suspend fun <R> withRetry(
        task: suspend () -> R,
        dependencyCheck: DependencyCheck,
        tfcDependency: TransportFailureCategory? = TransportFailureCategory.SignalDisconnect,
        name: EVENT_TYPE? = null,
        retryAttemptTracking: IRetryAttemptTracking? = null,
        mockErrors: Boolean = false
    ): R {
        // Runs the task through a flow; retryWhen re-collects the flow, calling task again, for as
        // long as retryOnFailure allows, and first() takes the first value emitted.
        val result = kotlin.runCatching {
            val msg =
                flow { emitWithRetryResult(tfcDependency, dependencyCheck, task) }
                    .flowOn(HMSCoroutineScope.coroutineContext)
                    .retryWhen { cause, attempt -> retryOnFailure(cause, attempt, retryAttemptTracking, name) }
                    .first()
            msg
        }
        // A successful but null result is reported as an error too
        if (result.isSuccess && result.getOrNull() != null) {
            // A successful non-null value is returned unchanged.
            return result.getOrNull()!!
        }
        val error = result.exceptionOrNull()
        // HMSException failures are rethrown unchanged. Any other error, or a null success with no
        // error, becomes Unknown, using the fallback message when there is none.
        if (error is HMSException) {
            throw error
        }
        throw ErrorFactory.GenericErrors.Unknown(
            ErrorFactory.Action.NONE,
            error?.message ?: "with retry caused an error",
            error ?: UnknownError()
        )
    }
}
