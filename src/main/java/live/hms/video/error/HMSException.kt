package live.hms.video.error

/**
 * The one error type the SDK reports to apps. [message] is the short error name, [description]
 * the user-facing text and [nativeMessage] the underlying detail; [code] is what callers match on.
 * Errors are built by ErrorFactory, which fixes the code and names of each kind.
 */
data class HMSException(
    val code: Int,
    override val message: String,
    val action: String,
    val description: String,
    val nativeMessage: String = "",
    override val cause: Throwable? = null,
    /**
     * A terminal error ends the session; the SDK lowers it for errors it recovers from.
     */
    var isTerminal: Boolean = false,
    val params: HashMap<String, Any> = hashMapOf(),
) : Exception(message, cause) {

    /**
     * The error's fields, with the params attached to it, as properties of an analytics event.
     */
    fun toAnalyticsProperties(): HashMap<String, Any> {
        // is_terminal is read when this is called, so it reflects any later change to isTerminal.
        val properties = hashMapOf<String, Any>(
            "error_code" to code,
            "error_name" to message,
            "error_message" to nativeMessage,
            "error_description" to description,
            "action" to action,
            "is_terminal" to isTerminal
        )
        // Params go in last, so a param named like a field key, such as error_code, replaces the
        // error's own value.
        properties.putAll(params)
        return properties
    }
}
