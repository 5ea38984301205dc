/*
 * Wraps an audio-focus request in a callback flow that acts only while collected. On collection it
 * queues analytics events, requests focus for voice communication and forwards each focus change.
 * When collection ends, it gives the focus up. Below Android O it uses the deprecated stream-based
 * calls with the bare listener. From O on, it builds an AudioFocusRequest.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.helpers

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import live.hms.video.audio.HMSAudioManager
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService

/**
 * Holds the audio focus for a call while collected and emits each focus change
 * (AudioManager.AUDIOFOCUS_*). A phone call takes the focus away and gives it back when it ends.
 * The focus is abandoned when collection stops.
 */
fun HMSAudioManager.audioFocusFlow(analyticsEventsService: AnalyticsEventsService): Flow<Int> =
    callbackFlow {
        // trySend does not suspend, as the framework callback cannot. A change that does not fit
        // the flow's buffer is lost rather than blocking the callback.
        val listener = AudioManager.OnAudioFocusChangeListener { trySend(it) }
        val isLegacyAudioFocus = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        analyticsEventsService.queue(
            AnalyticsEventFactory.audioFocusStarted(System.currentTimeMillis(), isLegacyAudioFocus)
        )
        // The request stays null below O. Its nullness then picks the legacy or request-based call
        // for both requesting and abandoning, so the two paths never mix.
        val request = if (isLegacyAudioFocus) null else
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(listener)
                .build()
        @Suppress("DEPRECATION")
        val result = if (request == null) {
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        } else {
            audioManager.requestAudioFocus(request)
        }
        // The result only becomes a label for analytics. The flow goes on even when the request
        // fails, emitting whatever the listener later receives.
        val owned = when (result) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> "granted"
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> "delayed"
            else -> "failed"
        }
        analyticsEventsService.queue(AnalyticsEventFactory.focusOwnedStatus(owned)).flush()

        // Focus is released with the same listener or request object that asked for it, since that
        // object identifies the focus holder to abandon.
        awaitClose {
            @Suppress("DEPRECATION")
            if (request == null) {
                audioManager.abandonAudioFocus(listener)
            } else {
                audioManager.abandonAudioFocusRequest(request)
            }
        }
    }
