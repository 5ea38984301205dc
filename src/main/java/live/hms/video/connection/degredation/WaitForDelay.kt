/*
 * Suspends the calling coroutine for delayMs milliseconds without blocking its thread.
 */
package live.hms.video.connection.degredation

import kotlinx.coroutines.delay

internal suspend fun waitForDelay(delayMs: Long) {
    delay(delayMs)
}
