package live.hms.video.database.converters

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores an event's payload map as JSON text. Numbers come back as Double, as Gson reads them.
 */
internal class TypeConverter {
    private val gson = Gson()

    @androidx.room.TypeConverter
    fun fromPayload(payload: HashMap<String, Any>): String = gson.toJson(payload)

    /**
     * The TypeToken carries the generic HashMap type past erasure for Gson.
     */
    @androidx.room.TypeConverter
    fun toPayload(json: String): HashMap<String, Any> =
        gson.fromJson(json, object : TypeToken<HashMap<String, Any>>() {}.type)
}
