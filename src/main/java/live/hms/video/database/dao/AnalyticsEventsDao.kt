/*
 * Stores analytics events in analytics_table through Room suspend calls: add one, read all, or
 * delete by entity or by eventId.
 */
package live.hms.video.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import live.hms.video.database.entity.AnalyticsEntityModel

@Dao
internal interface AnalyticsEventsDao {

    /**
     * REPLACE overwrites a stored row with the same eventId, so adding an event twice never
     * duplicates it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addEvent(analyticsModel: AnalyticsEntityModel)

    @Query("Select * FROM analytics_table")
    suspend fun getAllEvents(): List<AnalyticsEntityModel>

    @Delete
    suspend fun deleteLog(analyticsModel: AnalyticsEntityModel): Int

    @Query("Delete FROM analytics_table WHERE eventId = :eventId")
    suspend fun deleteLogById(eventId: String): Int

}
