/*
 * Receives what the signal channel delivers: server offers, trickle candidates, raw JSON
 * notifications, server errors and failures. getDependency returns a CompletableDeferred<Long> for
 * a transport failure category, or null.
 */
package live.hms.video.signal

import com.google.gson.JsonObject

import kotlinx.coroutines.CompletableDeferred

import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.error.HMSException
import live.hms.video.transport.models.TransportFailureCategory

interface ISignalEventsObserver {

    suspend fun onOffer(jsep: HMSSessionDescription)

    fun onTrickle(trickle: HMSTrickle)

    fun onNotification(message: JsonObject)

    fun onServerError(error: HMSException)

    fun onFailure(exception: HMSException)

    suspend fun getDependency(tfc: TransportFailureCategory): CompletableDeferred<Long>?
}
