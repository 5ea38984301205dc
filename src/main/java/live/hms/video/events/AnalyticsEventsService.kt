package live.hms.video.events

import android.content.Context
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.hms.video.database.EventsDatabase
import live.hms.video.database.OfflineAnalyticsRepository
import live.hms.video.database.entity.AnalyticsEntityModel
import live.hms.video.sdk.OfflineAnalyticsPeerInfo
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.utils.HMSAgentOs
import live.hms.video.utils.HMSLogger

/**
 * Queues analytics events of the configured level or more severe, and sends them over the
 * signal's transport while one is connected. Events flushed with no transport are kept in the
 * events database with the token and peer they belong to, and are sent over HTTP and deleted
 * once a transport connects again.
 */
class AnalyticsEventsService(
    context: Context,
    private val level: HMSAnalyticsEventLevel,
    private val agentOs: HMSAgentOs,
    private val isQa: () -> Boolean,
    private val offlineAnalyticsPeerInfo: OfflineAnalyticsPeerInfo,
) {
    private val TAG = "AnalyticsEventsService"

    /**
     * The application context, so the service does not keep an Activity alive.
     */
    private val appContext = context.applicationContext
    /**
     * A concurrent queue, because queue runs on callers' threads while flushes drain it on IO.
     */
    private val events = ConcurrentLinkedQueue<AnalyticsEvent>()

    /**
     * Volatile, because transports are added and removed on threads other than the flushing
     * coroutine.
     */
    @Volatile
    private var transport: IAnalyticsTransport? = null

    /**
     * SupervisorJob keeps one failed send from cancelling the scope and every later flush.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Keeps flushes in order, so events leave in the order they were queued.
    private val sendLock = Mutex()

    /**
     * Lazy, so the database opens only when an event must be stored or stored events sent.
     */
    private val offlineRepository by lazy {
        OfflineAnalyticsRepository(EventsDatabase.getInstance(appContext).logDao(), agentOs)
    }

    /**
     * Events less severe than the configured level are dropped. Returns this, so a flush can follow.
     */
    fun queue(event: AnalyticsEvent): AnalyticsEventsService {
        if (event.level <= level) {
            events.add(event)
        }
        return this
    }

    /**
     * Sends the queued events in the background; returns at once.
     */
    fun flush() {
        scope.launch { sendQueued() }
    }

    fun addTransport(transport: IAnalyticsTransport) {
        // Events stored while no transport was connected are sent once one connects.
        this.transport = transport
        scope.launch { sendStored() }
    }

    fun removeTransport(transport: IAnalyticsTransport) {
        // Only the current transport is cleared, so a late removal of a replaced transport leaves
        // the new one in place.
        if (this.transport === transport) {
            this.transport = null
        }
    }

    /**
     * Null values keep what is known already.
     */
    fun updateAnalyticsParams(token: String?, sessionId: String?, hmsPeer: HMSPeer?, hmsRoom: HMSRoom?) {
        offlineAnalyticsPeerInfo.updateWithToken(token)
        offlineAnalyticsPeerInfo.updateWithPeer(hmsPeer)
        offlineAnalyticsPeerInfo.updateWithRoom(hmsRoom)
        sessionId?.let { offlineAnalyticsPeerInfo.analyticsPeer.sessionId = it }
    }

    private suspend fun sendQueued() = sendLock.withLock {
        while (true) {
            // Polls until the queue is empty, so events queued during a flush leave in the same
            // pass.
            val event = events.poll() ?: break
            // The transport is read for each event, so after a removal mid-flush the remaining
            // events go to storage.
            val sent = transport?.let { connected ->
                try {
                    connected.event(event)
                    true
                } catch (e: Exception) {
                    HMSLogger.e(TAG, "Sending ${event.name} failed: $e")
                    false
                }
            } ?: false
            if (!sent) {
                // An event that fails on a connected transport is stored as well; it is not
                // retried in this pass.
                store(event)
            }
        }
    }

    /**
     * Without a token the server cannot take the event later, so it is not kept.
     */
    private suspend fun store(event: AnalyticsEvent) {
        val token = offlineAnalyticsPeerInfo.token ?: return
        try {
            // The peer info is copied, so fields set on it later leave this stored event as it
            // was.
            offlineRepository.insertLog(
                AnalyticsEntityModel(
                    timestamp = event.timestamp,
                    eventId = UUID.randomUUID().toString(),
                    payload = event.properties,
                    eventName = event.name,
                    token = token,
                    isQa = isQa(),
                    analyticsPeer = offlineAnalyticsPeerInfo.analyticsPeer.copy(),
                )
            )
        } catch (e: Exception) {
            // A failed insert loses only this event; the flush goes on.
            HMSLogger.e(TAG, "Keeping ${event.name} for later failed: $e")
        }
    }

    /**
     * Events that the server does not take stay stored for the next connection.
     */
    private suspend fun sendStored() = sendLock.withLock {
        try {
            // The first exception ends the pass, and the events after it stay stored for the next
            // connection.
            offlineRepository.getAllLogs().forEach { stored ->
                if (offlineRepository.flushLog(stored)) {
                    // Deleted only after the server accepted it, so a stop between the two steps
                    // may send it again.
                    offlineRepository.deleteLog(stored)
                }
            }
        } catch (e: Exception) {
            HMSLogger.e(TAG, "Sending stored events failed: $e")
        }
    }
}
