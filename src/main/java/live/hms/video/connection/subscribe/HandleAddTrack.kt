package live.hms.video.connection.subscribe

import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.media.tracks.HMSTrack
import org.webrtc.MediaStream
import org.webrtc.RtpReceiver

internal suspend fun handleAddTrack(
    mediaStreams: Array<out MediaStream>,
    connection: HMSSubscribeConnection,
    receiver: RtpReceiver,
    remoteTrackFactory: RemoteTrackFactory,
    observer: ISubscribeConnectionObserver
) {
    // Only the first stream is used; an empty array throws here.
    val mediaStream = mediaStreams[0]

    // since multiple onAddTrack for same stream, if we have already created HMSRemoteStream
    //  from a previous onAddTrack call, no need to create a new one
    if (!connection.remoteStreams.containsKey(mediaStream.id)) {
        val hmsRemoteStream = HMSRemoteStream(mediaStream, connection)
        connection.remoteStreams[hmsRemoteStream.id] = hmsRemoteStream
    }

    // The !! cannot fail, because a missing entry was inserted just above.
    val hmsRemoteStream = connection.remoteStreams[mediaStream.id]!!
    // A receiver with no track throws here.
    val track = receiver.track()!!
    val remoteTrack: HMSTrack = remoteTrackFactory.createRemoteTrack(track, hmsRemoteStream)
    hmsRemoteStream.tracks.add(remoteTrack)
    observer.onTrackAdd(remoteTrack)


}
