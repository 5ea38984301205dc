/*
 * Keeps a single AnalyticsPeer record current as the local session changes: template, join and
 * leave times, room and peer details. The last known token is held next to it. Null room, peer or
 * token arguments leave the earlier values in place.
 */
package live.hms.video.sdk

import live.hms.video.database.entity.AnalyticsPeer
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoom

class OfflineAnalyticsPeerInfo() {
    internal val analyticsPeer: AnalyticsPeer = AnalyticsPeer()
    fun updateTemplateId(template: String) {
        analyticsPeer.templateId = template
    }

    fun joined(time: Long = System.currentTimeMillis()) {
        analyticsPeer.joinedAt = time
        // Clearing leftAt lets a rejoin after leave() read as an open session again.
        analyticsPeer.leftAt = null
    }

    fun leave(time: Long = System.currentTimeMillis()) {
        // leave() only stamps leftAt, so joinedAt and the other fields keep their values.
        analyticsPeer.leftAt = time
    }

    fun updateWithToken(token: String?) {
        this.token =  token ?: this.token
    }

    var token: String? = null
        private set

    fun updateWithRoom(hmsRoom: HMSRoom?) {
        hmsRoom?.let { notNullHMSRoom ->
            analyticsPeer.apply {
                sessionId = notNullHMSRoom.sessionId
                sessionStartedAt = notNullHMSRoom.startedAt
                roomName = notNullHMSRoom.name
            }
        }
    }

    fun updateWithPeer(hmsPeer: HMSPeer?) {
        hmsPeer?.let { notNullHMSPeer ->
            analyticsPeer.apply {
                peerId = notNullHMSPeer.peerID
                userName = notNullHMSPeer.name
                userData = notNullHMSPeer.metadata
                // Stores the role's name string rather than the role object.
                role = notNullHMSPeer.hmsRole.name
            }
        }
    }
}
