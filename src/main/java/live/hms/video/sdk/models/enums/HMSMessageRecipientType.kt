package live.hms.video.sdk.models.enums

/**
 * Who a message goes to: everyone in the room, one peer, or the peers of some roles.
 */
enum class HMSMessageRecipientType {
    BROADCAST,
    PEER,
    ROLES
}
