package live.hms.video.utils

import android.util.Base64
import com.google.gson.annotations.SerializedName
import live.hms.video.error.ErrorFactory

/**
 * The claims of an auth token that the SDK reads.
 */
data class JWTPayload(
    @SerializedName("room_id")
    val roomId: String,
    @SerializedName("role")
    val role: String,
    @SerializedName("user_id")
    val userId: String
)

internal object AuthTokenUtils {

    /**
     * Decodes the payload (the base64url middle part) of the JWT [token]; the signature is not
     * checked here, the server does that.
     * @throws live.hms.video.error.HMSException InvalidTokenFormat when it is not a JWT.
     */
    fun getJWTPayload(token: String): JWTPayload {
        val parts = token.split(".")
        // A JWT has exactly three parts, so "a.b" and "a.b.c.d" are both rejected. Empty parts
        // pass this check.
        if (parts.size != 3) {
            throw ErrorFactory.InitAPIErrors.InvalidTokenFormat(
                ErrorFactory.Action.INIT,
                "Token has ${parts.size} parts instead of 3"
            )
        }
        try {
            // URL_SAFE matches the base64url alphabet that JWT parts use.
            val json = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
            // A claim missing from the payload leaves its field null, even though the type is
            // non-null.
            return GsonUtils.gson.fromJson(json, JWTPayload::class.java)
        } catch (e: Exception) {
            // Any decoding or parsing error becomes InvalidTokenFormat, and the cause is kept.
            throw ErrorFactory.InitAPIErrors.InvalidTokenFormat(
                ErrorFactory.Action.INIT,
                "Token payload could not be decoded",
                e
            )
        }
    }
}
