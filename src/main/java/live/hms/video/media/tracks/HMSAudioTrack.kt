/*
 * Base for audio tracks; it fixes the type to AUDIO and passes the rest to HMSTrack.
 */
package live.hms.video.media.tracks

import live.hms.video.media.streams.HMSMediaStream
import org.webrtc.AudioTrack

abstract class HMSAudioTrack(
    stream: HMSMediaStream,
    nativeTrack: AudioTrack,
    source: String
) : HMSTrack(stream, nativeTrack, HMSTrackType.AUDIO, source)
