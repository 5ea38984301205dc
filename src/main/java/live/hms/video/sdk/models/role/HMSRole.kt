package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

/**
 * A role of the room's policy, as the server sends it in "known_roles": what a peer with this role
 * may do, publish and subscribe to. Parsed with Gson, so parts missing from the JSON stay null.
 */
data class HMSRole(
    @SerializedName("name")
    val name: String,
    @SerializedName("permissions")
    val permissions: PermissionsParams,
    @SerializedName("publishParams")
    val publishParams: PublishParams? = null,
    @SerializedName("subscribeParams")
    val subscribeParams: SubscribeParams? = null,
    @SerializedName("priority")
    val priority: Int = 0,
)
