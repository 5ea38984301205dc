/*
 * Publishes local tracks on a publish connection as send-only transceivers and later detaches
 * them. addTransceiver builds send encodings for the track and binds the transceiver to this
 * stream's id. removeSender finds the connection's sender with the same native track id, then
 * removes it from the connection and from the inherited tracks collection, which must already hold
 * the track.
 */
package live.hms.video.media.streams

import live.hms.video.connection.publish.HMSPublishConnection
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSUtils
import org.webrtc.MediaStream
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver

internal class HMSLocalStream(nativeStream: MediaStream) : HMSMediaStream(nativeStream) {

    companion object {
        private const val TAG = "HMSLocalStream"
    }

    fun addTransceiver(connection: HMSPublishConnection, track: HMSTrack, isScreenShare: Boolean): RtpTransceiver {
        // The casts take a VIDEO track to be an HMSLocalVideoTrack and any other type to be an
        // HMSLocalAudioTrack; if the class differs, a ClassCastException is thrown.
        val encoding = if (track.type == HMSTrackType.VIDEO) {
            HMSUtils.getVideoEncodingParameter(
                (track as HMSLocalVideoTrack).settings,
                isScreenShare
            )
        } else {
            listOf(
                RtpParameters.Encoding(null, true, null).apply {
                    bitratePriority = 2.0
                    // The setting is in kbps, so a maxBitrate of 32 becomes 32000 bps.
                    maxBitrateBps = (track as HMSLocalAudioTrack).settings.maxBitrate * 1000 //kbps to bps
                }
            )
        }

        // Listing this stream's id places the sent track in this stream.
        val init = RtpTransceiver.RtpTransceiverInit(
            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
            listOf(nativeStream.id),
            encoding
        )

        val transceiver = connection.addTransceiver(track.nativeTrack, init)
        HMSLogger.d(
            TAG, "[streamId=${nativeStream.id}] publishTrack trackId=${track.trackId}" +
                    " kind=${track.type} sendEncodings=$encoding, Added transceiver: mid=${transceiver.mid}"
        )
        return transceiver
    }

    fun removeSender(connection: HMSPublishConnection, track: HMSTrack) {
        // The labelled run lets return@search skip the error log once a match is handled, so only
        // the first matching sender is removed.
        run search@ {
            connection.senders.forEach { sender ->
                sender.parameters
                if (sender.track()?.id() == track.nativeTrack.id()) {
                    connection.removeTrack(sender)
                    // the track must also have been stored locally
                    val isTrackAlreadyPresent = tracks.remove(track)
                    if (!isTrackAlreadyPresent)
                        // The sender has already been removed from the connection when this is
                        // thrown.
                        throw IllegalStateException("Cannot find $track in locally stored tracks")
                    return@search
                }
            }
            // Reached only when no sender matches; the miss is logged, not thrown.
            HMSLogger.e(TAG, "Cannot find sender track in streamId=${id}")
        }
    }
}
