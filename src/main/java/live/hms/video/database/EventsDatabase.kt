/*
 * Room database with a single analytics event table, now at schema version 3. getInstance builds
 * one process-wide instance lazily and registers both migrations, so databases created at version
 * 1 or 2 are upgraded in order. The first caller's context and dbName fix the instance, and later
 * arguments are ignored.
 */
package live.hms.video.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import live.hms.video.database.converters.TypeConverter
import live.hms.video.database.dao.AnalyticsEventsDao
import live.hms.video.database.entity.AnalyticsEntityModel

@Database(
    entities = [AnalyticsEntityModel::class],
    version = 3,
    exportSchema = true
)
@TypeConverters(TypeConverter::class)
internal abstract class EventsDatabase : RoomDatabase() {

    companion object {
        /**
         * Also the default database file name used by getInstance.
         */
        const val TABLE_NAME = "analytics_table"
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The default of 0 lets existing rows meet the NOT NULL constraint.
                database.execSQL("ALTER TABLE analytics_table ADD COLUMN isQa INTEGER DEFAULT 0 NOT NULL")
            }
        }

        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The table is rebuilt rather than altered: create the new shape with eventId as
                // primary key, copy rows, drop the old table, then rename.
                database.execSQL("CREATE TABLE IF NOT EXISTS `temp_analytics_table` (`timestamp` INTEGER NOT NULL, `eventId` TEXT NOT NULL, `payload` TEXT NOT NULL, `eventName` TEXT NOT NULL, `token` TEXT NOT NULL, `isQa` INTEGER NOT NULL, `peerId` TEXT, `role` TEXT, `joinedAt` INTEGER, `leftAt` INTEGER, `roomName` TEXT, `sessionStartedAt` INTEGER, `userData` TEXT, `userName` TEXT, `templateId` TEXT, `sessionId` TEXT, PRIMARY KEY(`eventId`))")
                // Old rows get null for every column that is new in version 3; the other columns
                // are copied unchanged.
                database.execSQL("INSERT INTO `temp_analytics_table` (timestamp, eventId, payload, eventName, token, isQa, peerId, role, joinedAt, leftAt, roomName, sessionStartedAt, userData, userName, templateId, sessionId) SELECT timestamp as timeStamp,eventId as eventId,payload as payload,eventName as eventName,token as token,isQa as isQa,peerId as peerId,null as role,null as joinedAt,null as leftAt,null as roomName,null as sessionStartedAt,null as userData,null as userName,null as templateId,sessionId as sessionId FROM analytics_table ")
                // The drop must come before the rename, because the name analytics_table has to be
                // free.
                database.execSQL("DROP TABLE analytics_table")
                database.execSQL("ALTER TABLE `temp_analytics_table` RENAME TO analytics_table")
            }
        }
        @Volatile
        private var INSTANCE: EventsDatabase? = null

        fun getInstance(context: Context, dbName: String = TABLE_NAME): EventsDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context,
                    EventsDatabase::class.java,
                    dbName
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3).build().also {
                    INSTANCE = it
                }
            }
    }

    abstract fun logDao(): AnalyticsEventsDao
}
