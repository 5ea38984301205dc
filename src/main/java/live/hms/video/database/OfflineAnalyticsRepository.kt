/*
 * Wraps the analytics DAO for storing, reading and deleting events. flushLog sends one event
 * through EventsApiClient, along with hmsAgentOs, and returns the Boolean result. It does not
 * remove the row, so callers delete it separately.
 */
package live.hms.video.database

import live.hms.video.database.dao.AnalyticsEventsDao
import live.hms.video.database.entity.AnalyticsEntityModel
import live.hms.video.events.EventsApiClient
import live.hms.video.utils.HMSAgentOs

internal class OfflineAnalyticsRepository(private val analyticsEventsDao: AnalyticsEventsDao, val hmsAgentOs:HMSAgentOs) {

    suspend fun insertLog(analyticsEntityModel: AnalyticsEntityModel) {
        analyticsEventsDao.addEvent(analyticsEntityModel)
    }

    suspend fun getAllLogs(): List<AnalyticsEntityModel> {
        return analyticsEventsDao.getAllEvents()
    }

    suspend fun deleteLog(analyticsEntityModel: AnalyticsEntityModel): Int {
        return analyticsEventsDao.deleteLog(analyticsEntityModel)
    }

    suspend fun deleteLogById(eventId: String): Int {
        return analyticsEventsDao.deleteLogById(eventId)
    }

    /**
     * The stored row is left as it is, whether the report succeeds or fails.
     */
    suspend fun flushLog(analyticsEntityModel: AnalyticsEntityModel): Boolean {
        return EventsApiClient.reportAnalyticsEvent(analyticsEntityModel,hmsAgentOs)
    }
}
