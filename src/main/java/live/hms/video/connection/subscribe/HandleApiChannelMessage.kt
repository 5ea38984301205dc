/*
 * Passes an api channel message string to the observer unchanged.
 */
package live.hms.video.connection.subscribe

internal suspend fun handleApiChannelMessage(observer: ISubscribeConnectionObserver, value: String) {
    observer.onApiChannelMessage(value)
}
