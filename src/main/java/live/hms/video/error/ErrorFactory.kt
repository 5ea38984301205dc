/*
 * Builds the SDK's HMSException values in one place, so each failure kind gets a fixed numeric
 * code, a short message name and a user-facing description. Callers pick a factory from a group
 * (websocket, init, track, WebRTC, websocket method, generic, plugin, audio output, Bluetooth).
 * They pass an Action, which is written into the exception's action string, and optionally a cause
 * and a params map. The free-form description argument mostly goes to nativeMessage, while the
 * description field gets fixed text, sometimes with caller values spliced into placeholders.
 * Nothing here keeps state; each call returns a new exception that the caller throws or reports.
 */
package live.hms.video.error

import java.util.HashMap

import live.hms.video.audio.BluetoothErrorType

/**
 * Holds no fields, so its factories can be called in any order and as often as needed without
 * affecting each other.
 */
internal object ErrorFactory {
    /**
     * Names the SDK operation that was running when an error happened. Its enum name, for example
     * "JOIN", becomes the exception's action string; toString and a string template give the same
     * text.
     */
    enum class Action {
        NONE,
        TRACK,
        INIT,
        PUBLISH,
        JOIN,
        PREVIEW,
        SUBSCRIBE,
        DATA_CHANNEL_SEND
    }

    /**
     * Failures of the signalling socket connection itself, codes 1000 and 1003.
     */
    object WebSocketConnectionErrors {
        /**
         * Code 1000. The caller's description goes to nativeMessage, while the exception's
         * description is always the fixed "Something went wrong". The default params is a new
         * empty HashMap on each call, because Kotlin evaluates default arguments per call.
         */
        fun GenericConnect(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 1000,
            message = "GenericConnect",
            action = action.toString(),
            description = "Something went wrong",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 1003. Arguments map to fields exactly as in GenericConnect; only the code, message
         * and fixed description differ.
         */
        fun WebSocketConnectionLost(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 1003,
            message = "WebSocketConnectionLost",
            action = action.toString(),
            description = "Network connection lost ",
            nativeMessage = description,
            cause = cause,
            params = params
        )
    }

    /**
     * Failures of the init step: codes 2000 to 2004, plus HTTPError, whose code is whatever the
     * caller passes.
     */
    object InitAPIErrors {
        /**
         * Code 2000. The fixed description is tagged "[INIT]" whatever action is passed, so the
         * action field and the tag can differ.
         */
        fun ServerErrors(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 2000,
            message = "ServerErrors",
            action = action.toString(),
            description = "[INIT]: Server error",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 2001, for network loss during init. The caller's detail lands in nativeMessage.
         */
        fun ConnectionLost(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 2001,
            message = "ConnectionLost",
            action = action.toString(),
            description = "[INIT]: Network error",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Takes its code from the caller, so a status such as 404 is carried into the exception
         * unchanged. The description text stays fixed whatever that code is.
         */
        fun HTTPError(
            code: Int,
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = code,
            message = "HTTPError",
            action = action.toString(),
            description = "Bad Request",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 2002 with fixed text. Any URL detail the caller has must go in description to reach
         * nativeMessage.
         */
        fun InvalidEndpointURL(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 2002,
            message = "InvalidEndpointURL",
            action = action.toString(),
            description = "Endpoint URL is invalid",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 2003, built the same way as InvalidEndpointURL.
         */
        fun EndpointUnreachable(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 2003,
            message = "EndpointUnreachable",
            action = action.toString(),
            description = "Endpoint is not reachable.",
            nativeMessage = description,
            cause = cause,
            params = params
        )
        /**
         * Code 2004. The fixed description names the expected JWT format, and the caller's parse
         * detail goes to nativeMessage.
         */
        fun InvalidTokenFormat(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 2004,
            message = "InvalidTokenFormat",
            action = action.toString(),
            description = "Token is not in proper JWT format",
            nativeMessage = description,
            cause = cause,
            params = params
        )
    }

    /**
     * Local track and capture failures, codes 3000 to 3011. Several of these take isTerminal, so
     * the caller sets that flag per use.
     */
    object TracksErrors {
        /**
         * Code 3000. isTerminal defaults to true here, unlike the other track factories that take
         * the flag, where it defaults to false.
         */
        fun GenericTrack(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
            isTerminal: Boolean = true
        ) = HMSException(
            code = 3000,
            message = "GenericTrack",
            action = "$action",
            description = "[PUBLISH]: Something went wrong",
            nativeMessage = description,
            cause = cause,
            isTerminal = isTerminal,
            params = params
        )

        /**
         * Code 3001. deviceInfo replaces {device_type}, so "camera" gives "[PUBLISH]: No
         * permission to access capture device - camera". String.replace swaps every occurrence,
         * and the template has exactly one.
         */
        fun CantAccessCaptureDevice(
            action: Action,
            deviceInfo: String,
            description: String = "",
            isTerminal: Boolean = false,
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 3001,
            message = "CantAccessCaptureDevice",
            action = action.toString(),
            description = "[PUBLISH]: No permission to access capture device - {device_type}"
                .replace("{device_type}", deviceInfo),
            nativeMessage = description,
            cause = cause,
            isTerminal = isTerminal,
            params = params
        )

        /**
         * Code 3002. face is interpolated directly, so "front" yields "Couldn't find front facing
         * camera. Please restart your device".
         */
        fun CantFindCameraIdForParticularFace(
            action: Action,
            face: String,
            description: String = "",
            isTerminal: Boolean = false,
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 3002,
            message = "CantFindCameraIdForParticularFace",
            action = action.toString(),
            description = "Couldn't find $face facing camera. Please restart your device",
            nativeMessage = description,
            cause = cause,
            isTerminal = isTerminal,
            params = params
        )

        /**
         * Code 3004. isTerminal is fixed to false and callers cannot override it.
         */
        fun PeerConnectionFactoryDisposed(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 3004,
            message = "PeerConnectionFactoryDisposed",
            action = action.toString(),
            description = "[PUBLISH]: Peer Connection Factory Disposed",
            nativeMessage = description,
            cause = cause,
            isTerminal = false,
            params = params,
        )

        /**
         * Code 3005, for a request that, per its fixed text, selects neither audio nor video.
         */
        fun NothingToReturn(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 3005,
            message = "NothingToReturn",
            action = action.toString(),
            description = "There is no media to return. Please select either video or audio or both.",
            nativeMessage = description,
            cause = cause,
            params = params,
        )

        /**
         * Code 3006. The fixed text ties simulcast to video settings being present.
         */
        fun InvalidVideoSettings(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 3006,
            message = "InvalidVideoSettings",
            action = action.toString(),
            description = "Cannot enable simulcast when no video settings are provided",
            nativeMessage = description,
            cause = cause,
            params = params,
        )

        /**
         * Code 3007, with fixed text.
         */
        fun CodecChangeNotPermitted(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 3007,
            message = "CodecChangeNotPermitted",
            action = action.toString(),
            description = "Codec can't be changed mid call.",
            nativeMessage = description,
            cause = cause,
            params = params,
        )

        /**
         * Code 3011. message and description carry the same text.
         */
        fun MicCaptureFailed(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 3011,
            message = "Mic Capture Failed",
            action = action.toString(),
            description = "Mic Capture Failed",
            nativeMessage = description,
            cause = cause,
            params = params,
        )
    }

    /**
     * Offer, answer and ICE failures, codes 4001 to 4005. Each puts the action name in square
     * brackets at the head of the description.
     */
    object WebrtcErrors {
        /**
         * Code 4001. With Action.PUBLISH the description becomes "[PUBLISH]: Failed to create
         * offer. " and the action field is "PUBLISH".
         */
        fun CreateOfferFailed(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 4001,
            message = "CreateOfferFailed",
            action = action.toString(),
            description = "[{action}]: Failed to create offer. ".replace("{action}", "$action"),
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 4002, using the same {action} substitution as CreateOfferFailed.
         */
        fun CreateAnswerFailed(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 4002,
            message = "CreateAnswerFailed",
            action = action.toString(),
            description = "[{action}]: Failed to create answer. ".replace("{action}", "$action"),
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 4003, using the same {action} substitution pattern.
         */
        fun SetLocalDescriptionFailed(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 4003,
            message = "SetLocalDescriptionFailed",
            action = action.toString(),
            description = "[{action}]: Failed to set offer. ".replace("{action}", "$action"),
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 4004, using the same {action} substitution pattern.
         */
        fun SetRemoteDescriptionFailed(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 4004,
            message = "SetRemoteDescriptionFailed",
            action = action.toString(),
            description = "[{action}]: Failed to set answer. ".replace("{action}", "$action"),
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 4005, for ICE state FAILED. With Action.SUBSCRIBE the text starts "[SUBSCRIBE]:".
         */
        fun ICEFailure(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 4005,
            message = "ICEFailure",
            action = action.toString(),
            description = "[{action}]: Ice connection state FAILED".replace("{action}", "$action"),
            nativeMessage = description,
            cause = cause,
            params = params
        )

    }

    /**
     * Errors reported in reply to signalling method calls: codes 5001 and 5002, plus a server
     * error whose code comes from the caller.
     */
    object WebsocketMethodErrors {
        /**
         * description is required here because it forms both nativeMessage and the body of the
         * description. The string template inserts the action first, then {server_error} is
         * replaced. So code 400, Action.JOIN and "x" give an exception with code 400 and
         * description "[JOIN]: x".
         */
        fun ServerErrors(
            code: Int,
            action: Action,
            description: String,
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = code,
            message = "ServerErrors",
            action = action.toString(),
            description = "[$action]: {server_error}".replace("{server_error}", description),
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 5001. The fixed "[JOIN]" tag does not depend on the action passed.
         */
        fun AlreadyJoined(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 5001,
            message = "AlreadyJoined",
            action = action.toString(),
            description = "[JOIN]: You have already joined this room.",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 5002. isTerminal is fixed to false, and both description and nativeMessage are the
         * same fixed preview text.
         */
        fun PreviewAlreadyStarted(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 5002,
            message = "PreviewAlreadyStarted",
            action = action.toString(),
            description = "[PREVIEW]: Preview has already been started for this room.",
            nativeMessage = "[PREVIEW]: Preview has already been started for this room.",
            cause = cause,
            isTerminal = false,
            params = params
        )
    }

    /**
     * Client-state, lookup and parsing errors, codes 6000 to 6010.
     */
    object GenericErrors {
        /**
         * Code 6000, with fixed text.
         */
        fun NotConnected(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 6000,
            message = "NotConnected",
            action = action.toString(),
            description = "Client is not connected",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 6001, and description is required. {action} is replaced before {error_info}, so a
         * literal "{action}" inside the description survives. Action.JOIN with "timeout" gives
         * "Unknown signalling error: JOIN timeout ".
         */
        fun Signalling(
            action: Action,
            description: String,
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 6001,
            message = "Signalling",
            action = action.toString(),
            description = "Unknown signalling error: {action} {error_info} "
                .replace("{action}", "$action")
                .replace("{error_info}", description),
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 6002. The required description appears twice: spliced into "Unknown exception: …"
         * and on its own as nativeMessage.
         */
        fun Unknown(
            action: Action,
            description: String,
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 6002,
            message = "Unknown",
            action = action.toString(),
            description = "Unknown exception: {error_info}".replace("{error_info}", description),
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 6003, with fixed text.
         */
        fun NotReady(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 6003,
            message = "NotReady",
            action = action.toString(),
            description = "WebRTC engine is not ready yet",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 6004. jsonMessage fills {json_message} in the description, while the separate
         * description argument goes to nativeMessage. Passing "{}" as jsonMessage gives "Failed to
         * parse JSON message - {}".
         */
        fun JsonParsingFailed(
            action: Action,
            jsonMessage: String,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf()
        ) = HMSException(
            code = 6004,
            message = "JsonParsingFailed",
            action = action.toString(),
            description = "Failed to parse JSON message - {json_message}".replace("{json_message}", jsonMessage),
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 6005, with fixed text.
         */
        fun TrackMetadataMissing(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 6005,
            message = "TrackMetadataMissing",
            action = action.toString(),
            description = "Track Metadata Missing",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 6006, with fixed text.
         */
        fun RTCTrackMissing(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 6006,
            message = "RTCTrackMissing",
            action = action.toString(),
            description = "RTC Track missing",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 6007, with fixed text.
         */
        fun PeerMetadataMissing(
            action: Action,
            description: String = "",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 6007,
            message = "PeerMetadataMissing",
            action = action.toString(),
            description = "Peer Metadata Missing",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 6008. Every argument has a default, so CannotSendMessage() alone builds an
         * exception with action "NONE" and the default explanation in nativeMessage.
         */
        fun CannotSendMessage(
            action: Action = Action.NONE,
            description: String = "Cannot send message. Peer is null. The sdk must be disconnected from a room.",
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 6008,
            message = "CannotSendMessage",
            action = action.toString(),
            description = "Client is not connected",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 6009. The bounds in the description are text only and nothing here checks them. The
         * message name differs from the function name.
         */
        fun InvalidResolutionForRtmpStreaming(
            action: Action = Action.NONE,
            description: String,
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 6009,
            message = "InvalidRtmpStreamResolution",
            action = action.toString(),
            description = "Invalid resolution for rtmp streaming. Valid values are between 480, 1280. Width and height both cannot be over 720 at the same time.",
            nativeMessage = description,
            cause = cause,
            params = params
        )

        /**
         * Code 6010. The required description lands in nativeMessage.
         */
        fun APINotSupported(
            action: Action = Action.NONE,
            description: String,
            cause: Throwable? = null,
            params: HashMap<String, Any> = hashMapOf(),
        ) = HMSException(
            code = 6010,
            message = "APINotSupported",
            action = action.toString(),
            description = "This API is not support on the current Android Version",
            nativeMessage = description,
            cause = cause,
            params = params
        )
    }

    /**
     * Plugin errors, codes 7001 to 7004. These take an HMSAction rather than Action and pass no
     * cause or params, leaving those to HMSException's defaults.
     */
    object MediaPluginErrors {

        /**
         * Code 7001. The caller's description goes to nativeMessage.
         */
        fun PlatformNotSupported(
            action: HMSAction,
            description: String = "",
        ) = HMSException(
            code = 7001,
            message = "PlatformNotSupported",
            action = action.toString(),
            description = "Check HMS Docs to see the list of supported platforms",
            nativeMessage = description
        )

        /**
         * Code 7002, with fixed text. The caller's detail goes to nativeMessage.
         */
        fun InitFailed(
            action: HMSAction,
            description: String = "",
        ) = HMSException(
            code = 7002,
            message = "InitFailed",
            action = action.toString(),
            description = "Plugin init failed",
            nativeMessage = description
        )

        /**
         * Code 7003, built the same way as InitFailed.
         */
        fun ProcessingFailed(
            action: HMSAction,
            description: String = "",
        ) = HMSException(
            code = 7003,
            message = "ProcessingFailed",
            action = action.toString(),
            description = "Plugin processing failed",
            nativeMessage = description
        )

        /**
         * Code 7004, built the same way as InitFailed.
         */
        fun AddAlreadyInProgress(
            action: HMSAction,
            description: String = "",
        ) = HMSException(
            code = 7004,
            message = "AddAlreadyInProgress",
            action = action.toString(),
            description = "Plugin add already in progress",
            nativeMessage = description
        )
    }

    /**
     * Sits directly on ErrorFactory rather than in a nested group. It takes no free-form
     * description, and isTerminal defaults to false.
     */
    fun BluetoothError(
        bluetoothErrorType: BluetoothErrorType,
        action: Action = Action.NONE,
        isTerminal: Boolean = false,
        cause: Throwable? = null,
        params: HashMap<String, Any> = hashMapOf(),
    ): HMSException {

        // Only NoOS31Permission (no BLUETOOTH_CONNECT permission) maps to 3012; every other
        // BluetoothErrorType, including any value added to the enum later, falls through to 3013,
        // so a new type needing its own code must be handled here explicitly.
        val code: Int = if(bluetoothErrorType == BluetoothErrorType.NoOS31Permission)
            3012
        else
            3013
        // message is "Bluetooth Inaccessible" for both codes, so callers tell the cases apart by
        // code. The error type's description fills both description and nativeMessage.
        return HMSException(
            code = code,
            message = "Bluetooth Inaccessible",
            action = action.toString(),
            description = bluetoothErrorType.description,
            nativeMessage = bluetoothErrorType.description,
            cause = cause,
            isTerminal = isTerminal,
            params = params
        )
    }

    /**
     * Audio output routing errors, with a single factory for code 7005.
     */
    object AudioOutputErrors {
        /**
         * Takes no arguments. action is fixed to HMSAction.AUDIO_OUTPUT and isTerminal to false. A
         * new Throwable is created as the cause on each call, so its stack trace is captured
         * inside this factory call.
         */
        fun bluetoothScoInitFailure() = HMSException(
            code = 7005,
            message = "BluetoothScoInitFailed",
            action = HMSAction.AUDIO_OUTPUT.toString(),
            description = "Bluetooth Connection Init Failed",
            cause = Throwable("Bluetooth Connection Init Failed"),
            isTerminal = false,
            params = hashMapOf(),
            nativeMessage = "bluetooth headset is not available or in a processing state")
    }

}
