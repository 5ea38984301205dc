package live.hms.video.sdk.models

/**
 * A simulcast layer as the server names it in track-layer updates; the constants are the wire
 * names.
 */
@Suppress("EnumEntryName")
enum class Layer {
    /**
     * Renaming an entry changes the name matched against the server's.
     */
    none,
    low,
    medium,
    high
}
