/*
 * Models one analytics event as both a Room row of analytics_table and a Gson object keyed by
 * SerializedName.
 */
package live.hms.video.database.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.google.gson.annotations.SerializedName
import live.hms.video.database.converters.TypeConverter

@Entity(tableName = "analytics_table")
internal data class AnalyticsEntityModel constructor(
    @SerializedName("timestamp")
    var timestamp: Long = 0L,

    @SerializedName("event_id")
    @PrimaryKey
    var eventId: String = "",

    @SerializedName("device_id")
    @Ignore
    var deviceId: String = "",

    @SerializedName("agent")
    @Ignore
    var agent: String = "",

    @SerializedName("payload")
    @TypeConverters(TypeConverter::class)
    var payload: HashMap<String, Any> = hashMapOf(),

    @SerializedName("event")
    var eventName: String = "",

    @SerializedName("token")
    var token: String = "",

    @SerializedName("isQa")
    var isQa: Boolean = false,

    @Embedded
    @SerializedName("peer")
    var analyticsPeer: AnalyticsPeer?=null
)
