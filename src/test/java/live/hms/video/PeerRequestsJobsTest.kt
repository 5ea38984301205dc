/*
 * Checks requests one peer sends to others in the same room: direct, group and broadcast messages,
 * asked and forced role changes, removing a peer, ending the room, and muting or unmuting tracks
 * singly or in bulk. Each test joins members through RoomHarness and checks the strings every
 * Member writes into its events. await matches a prefix, and from indexes keep older events from
 * matching. The helper extensions look up peers and roles by name on a member's own SDK, so that
 * member must already know them.
 */
package live.hms.video

import live.hms.video.media.tracks.HMSTrackType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Messages, role change, removal, room end and track state requests between peers in one room. */
class PeerRequestsJobsTest : RoomHarness() {

    /**
     * first() throws NoSuchElementException if the peer is not known yet, hence the PEER_JOINED
     * waits before these lookups.
     */
    private fun Member.remote(name: String) = sdk.getRemotePeers().first { it.name == name }
    private fun Member.role(name: String) = sdk.getRoles().first { it.name == name }
    /**
     * A member's own sends are recorded as "sent …", not "message …", so a sender's list holds
     * only what others sent it.
     */
    private fun Member.messages() = events.filter { it.startsWith("message ") }

    /** Waits (pumping the main looper) until [condition] holds. */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "never: $what" }
            pump(20)
        }
    }

    @Test
    fun messagesReachOnlyTheirRecipients() {
        val ada = joined("ada")
        val bob = joined("bob")
        // carol alone has the guest role, so the group message reaches only her.
        val carol = joined("carol", role = "guest")
        ada.await("peer PEER_JOINED carol")
        ada.sdk.sendDirectMessage("psst", peerTo = ada.remote("bob"), hmsMessageResultListener = ada.messageResult())
        ada.await("sent psst")
        ada.sdk.sendGroupMessage("guests only", hmsRolesTo = listOf(ada.role("guest")), hmsMessageResultListener = ada.messageResult())
        ada.await("sent guests only")
        ada.sdk.sendBroadcastMessage("hi all", hmsMessageResultListener = ada.messageResult())
        ada.await("sent hi all")
        // The messages arrive in the server's order but are handed on concurrently: compare them unordered.
        bob.await("message ada: psst")
        carol.await("message ada: guests only")
        listOf(bob, carol).forEach { it.await("message ada: hi all") }
        // bob gets the direct and broadcast messages but not the group one. carol gets the group
        // and broadcast ones but not the direct one. ada receives none of her own.
        assertEquals(listOf("message ada: hi all", "message ada: psst"), bob.messages().sorted())
        assertEquals(listOf("message ada: guests only", "message ada: hi all"), carol.messages().sorted())
        assertEquals(emptyList<String>(), ada.messages())
    }

    @Test
    fun roleChangeAskedThenAcceptedAndForced() {
        val ada = joined("ada")
        val bob = joined("bob")
        ada.await("peer PEER_JOINED bob")
        // false means not forced, so bob gets a request and keeps his host role until he accepts.
        ada.sdk.changeRole(ada.remote("bob"), ada.role("guest"), false, ada.action("ask"))
        ada.await("ask ok")
        assertEquals("roleRequest guest", bob.await("roleRequest"))
        assertEquals("ada", bob.lastRoleRequest!!.requestedBy?.name)
        assertEquals("host", bob.sdk.getLocalPeer()!!.hmsRole.name)
        bob.sdk.acceptChangeRole(bob.lastRoleRequest!!, bob.action("accept"))
        bob.await("accept ok")
        until("bob is guest") { bob.sdk.getLocalPeer()!!.hmsRole.name == "guest" }
        ada.await("peer ROLE_CHANGED bob")
        // seen marks the end of the first change's events, so the second ROLE_CHANGED wait needs a
        // new event.
        val seen = ada.events.size
        assertEquals("guest", ada.remote("bob").hmsRole.name)

        ada.sdk.changeRole(ada.remote("bob"), ada.role("host"), true, ada.action("force"))
        ada.await("force ok")
        until("bob is host again") { bob.sdk.getLocalPeer()!!.hmsRole.name == "host" }
        ada.await("peer ROLE_CHANGED bob", seen)
        assertEquals("host", ada.remote("bob").hmsRole.name)
        // Only the first, unforced change produced a request; the forced one applied directly.
        assertEquals(1, bob.events.count { it.startsWith("roleRequest") })
    }

    @Test
    fun removedPeerHearsTheReasonAndTheOthersSeeItLeave() {
        val ada = joined("ada")
        val bob = joined("bob")
        ada.await("peer PEER_JOINED bob")
        ada.sdk.removePeerRequest(ada.remote("bob"), "too loud", ada.action("remove"))
        ada.await("remove ok")
        // A plain removal carries the given reason with roomEnded false.
        assertEquals("removed too loud roomEnded=false", bob.await("removed"))
        ada.await("peer PEER_LEFT bob")
        assertTrue(ada.sdk.getRemotePeers().isEmpty())
    }

    @Test
    fun endRoomRemovesEveryoneElse() {
        val ada = joined("ada")
        val bob = joined("bob")
        val carol = joined("carol", role = "guest")
        ada.await("peer PEER_JOINED carol")
        ada.sdk.endRoom("time is up", true, ada.action("end"))
        ada.await("end ok")
        assertEquals("removed time is up roomEnded=true", bob.await("removed"))
        assertEquals("removed time is up roomEnded=true", carol.await("removed"))
        // The peer who ended the room gets no removal notice of its own.
        assertFalse(ada.events.any { it.startsWith("removed") })
    }

    @Test
    fun trackStateRequestsOneTrackAndInBulk() {
        val ada = joined("ada")
        val bob = joined("bob")
        ada.await("track TRACK_ADDED AUDIO bob")
        ada.await("track TRACK_ADDED VIDEO bob")
        // bob's own track object, whose isMute shows what bob's SDK actually applied.
        val bobAudio = bob.sdk.getLocalPeer()!!.audioTrack!!
        // A mute request is applied at once; an unmute request asks the owner.
        ada.sdk.changeTrackState(ada.remote("bob").audioTrack!!, true, ada.action("mute"))
        ada.await("mute ok")
        until("bob's audio is muted") { bobAudio.isMute }
        ada.await("track TRACK_MUTED AUDIO bob")
        ada.sdk.changeTrackState(ada.remote("bob").audioTrack!!, false, ada.action("unmute"))
        assertEquals("trackStateRequest AUDIO mute=false", bob.await("trackStateRequest"))
        // The unmute request has reached bob, but his audio stays muted until he acts on it.
        assertTrue(bobAudio.isMute)

        // The bulk form, by type and role: bob's video is muted; an unmute of video leaves his muted audio out.
        val bobVideo = bob.sdk.getLocalPeer()!!.videoTrack!!
        // Mutes VIDEO tracks of peers in the host role, which includes bob. The source argument is
        // null.
        ada.sdk.changeTrackState(true, HMSTrackType.VIDEO, null, listOf(ada.role("host")), ada.action("bulk mute"))
        ada.await("bulk mute ok")
        until("bob's video is muted") { bobVideo.isMute }
        // before is taken after the single-track requests, so the count covers only what the bulk
        // unmute sent.
        val before = bob.events.size
        ada.sdk.changeTrackState(false, HMSTrackType.VIDEO, null, null, ada.action("bulk unmute"))
        assertEquals("trackStateRequest VIDEO mute=false", bob.await("trackStateRequest", before))
        assertEquals(1, bob.events.drop(before).count { it.startsWith("trackStateRequest") })
    }
}
