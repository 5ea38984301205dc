/*
 * Runs the SDK's session calls against the room server that the harness base class provides, and
 * checks the callbacks each member's listener records as text in its event log. Each test makes
 * members, calls preview, join or leave on a member's SDK, and waits for the text it expects.
 * Where an earlier event could match, the test first takes the log size and passes it to await.
 */
package live.hms.video

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Preview, join, leave and the room state, as an app calls them. */
class SessionJobsTest : RoomHarness() {

    @Test
    fun previewGivesTheLocalTracksAndASecondPreviewIsRefused() {
        val ada = member("ada")
        ada.sdk.preview(ada.config, ada)
        assertEquals("onPreview [AUDIO, VIDEO]", ada.await("onPreview"))
        // A second preview on the same member is refused with error 5002.
        ada.sdk.preview(ada.config, ada)
        ada.await("error 5002")
    }

    @Test
    fun previewWithoutTheCameraPermissionReportsIt() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val ada = member("ada")
        ada.sdk.preview(ada.config, ada)
        ada.await("error 3001")
    }

    @Test
    fun aJoinAfterALeaveWhileReconnectingHearsThatItsSocketWasRefused() {
        val ada = joined("ada")
        // Closing the socket's stream keeps the peer joined on the server for the grace period, so
        // the SDK reports reconnecting rather than a leave.
        server.dropSocket(ada.sdk.getLocalPeer()!!.peerID)
        ada.await("onReconnecting")
        ada.sdk.leave(ada.action("leave"))
        ada.await("leave ok")
        // From here the server answers this token's WebSocket upgrade with 401, which the rejoin
        // must report.
        server.refusedTokens += ada.config.authtoken
        val from = ada.events.size
        ada.sdk.join(ada.config, ada)
        ada.await("error 401", from)
    }

    @Test
    fun joinSeesTheOtherPeerAndASecondJoinIsRefused() {
        val ada = joined("ada")
        joined("cy")
        val bob = joined("bob")
        ada.await("peer PEER_JOINED bob")
        // Bob learns of ada and cy from the peer list that the server sends on his join, which
        // names only the peers already joined.
        assertEquals(listOf("ada", "cy"), bob.sdk.getRemotePeers().map { it.name }.sorted())
        // The updates that the room's peer list makes reach the listener in the order they were made.
        assertEquals(listOf("PEER_JOINED", "ROOM_PEER_COUNT_UPDATED", "PEER_JOINED"), bob.events.take(3).map { it.split(" ")[1] })
        val before = bob.events.size
        bob.sdk.join(bob.config, bob)
        bob.await("error 5001", before)
    }

    @Test
    fun leaveTellsTheServerAndTheOthers() {
        val ada = joined("ada")
        val bob = joined("bob")
        bob.await("track TRACK_ADDED VIDEO ada")
        val adaVideo = ada.sdk.getLocalPeer()!!.videoTrack!!.trackId
        bob.sdk.leave(bob.action("leave"))
        bob.await("leave ok")
        ada.await("peer PEER_LEFT bob")
        assertNull(bob.sdk.getLocalPeer())
        // Leaving also drops the metadata the store held for remote tracks.
        assertFalse(bob.sdk.delegate.store.hasTrackMetadataFor(adaVideo))
    }
}
