package live.hms.video

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 2-5: preview, join, leave and the room state, as an app calls them. */
class SessionJobsTest : RoomHarness() {

    @Test
    fun previewGivesTheLocalTracksAndASecondPreviewIsRefused() {
        val ada = member("ada")
        ada.sdk.preview(ada.config, ada)
        assertEquals("onPreview [AUDIO, VIDEO]", ada.await("onPreview"))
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
    fun joinSeesTheOtherPeerAndASecondJoinIsRefused() {
        val ada = joined("ada")
        val bob = joined("bob")
        ada.await("peer PEER_JOINED bob")
        assertEquals(listOf("ada"), bob.sdk.getRemotePeers().map { it.name })
        val before = bob.events.size
        bob.sdk.join(bob.config, bob)
        bob.await("error 5001", before)
    }

    @Test
    fun leaveTellsTheServerAndTheOthers() {
        val ada = joined("ada")
        val bob = joined("bob")
        bob.sdk.leave(bob.action("leave"))
        bob.await("leave ok")
        ada.await("peer PEER_LEFT bob")
        assertNull(bob.sdk.getLocalPeer())
    }
}
