/*
 * Writes the analytics table by hand in raw SQLite, as schema versions 1 and 2 would have it, with
 * one row each. It then opens each file through Room with both migrations, so Room upgrades it to
 * the current schema, and reads the rows back through the DAO. The expected strings give the
 * outcome: the version 1 row gets isQa false, the version 2 row's 1 becomes true, and the peer's
 * role comes back null in both.
 */
package live.hms.video

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import live.hms.video.database.EventsDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The offline analytics store: events kept by an older version of the SDK survive the migrations to the current schema. */
@RunWith(RobolectricTestRunner::class)
class OfflineAnalyticsTest {

    @Test
    fun migrationsFromVersionOneAndTwoKeepTheStoredEvents() {
        val app = RuntimeEnvironment.getApplication()
        // A version 1 table (no isQa), and a version 2 one (isQa added) with a QA event.
        val columns = "timestamp INTEGER NOT NULL, eventId TEXT NOT NULL PRIMARY KEY, payload TEXT NOT NULL, " +
            "eventName TEXT NOT NULL, token TEXT NOT NULL, peerId TEXT, sessionId TEXT"
        val old = mapOf(
            1 to "INSERT INTO analytics_table VALUES (7, 'e1', '{\"a\":\"b\"}', 'join', 'token-1', 'peer-1', 'session-1')",
            2 to "INSERT INTO analytics_table VALUES (8, 'e2', '{}', 'leave', 'token-2', 'peer-2', 'session-2', 1)",
        )
        old.forEach { (version, insert) ->
            app.openOrCreateDatabase("events-v$version", 0, null).use { db: SQLiteDatabase ->
                db.execSQL("CREATE TABLE analytics_table ($columns${if (version == 2) ", isQa INTEGER NOT NULL" else ""})")
                db.execSQL(insert)
                // Setting version writes SQLite's user_version, which Room reads to choose the
                // migrations it runs.
                db.version = version
            }
        }
        val stored = old.keys.map { version ->
            val db = Room.databaseBuilder(app, EventsDatabase::class.java, "events-v$version")
                .addMigrations(EventsDatabase.MIGRATION_1_2, EventsDatabase.MIGRATION_2_3).build()
            // Each file holds one row, so single() fails on any loss or duplicate. The database is
            // closed once read.
            runBlocking { db.logDao().getAllEvents() }.single().also { db.close() }
        }
        assertEquals(
            listOf("7 e1 {a=b} join token-1 false peer-1 session-1 null", "8 e2 {} leave token-2 true peer-2 session-2 null"),
            stored.map {
                // analyticsPeer is nullable; the safe calls would print null for each field if it
                // were missing.
                val peer = it.analyticsPeer
                "${it.timestamp} ${it.eventId} ${it.payload} ${it.eventName} ${it.token} ${it.isQa} ${peer?.peerId} ${peer?.sessionId} ${peer?.role}"
            },
        )
    }
}
