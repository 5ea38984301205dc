package live.hms.video.utils

import java.util.UUID

/**
 * Fresh random ids (UUIDs) for peers, streams, tracks and signal calls.
 */
object IdHelper {
    /**
     * A new random UUID on every call, so two ids never share a source.
     */
    private fun makeId() = UUID.randomUUID().toString()

    fun makePeerId() = makeId()

    fun makeStreamId() = makeId()

    fun makeAudioMediaStreamTrackId() = makeId()

    fun makeVideoMediaStreamTrackId() = makeId()

    fun makeCallSignalId() = makeId()
}
