/*
 * Checks side effects of the SDK beyond the room callbacks: log files and their hourly clean-up
 * alarm, audio routing through the shadow AudioManager, the stats and audio-level observers,
 * analytics kept in the events database while they cannot be posted, and reconnection after a
 * dropped socket. The log tests build a bare SDK with log settings. The other tests join members
 * through RoomHarness and poll with until, which pumps the main looper so SDK work posted there
 * runs between checks. Tests that turn log storage on end by calling LogUtils.closeLogging.
 */
package live.hms.video

import android.app.AlarmManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import live.hms.video.audio.HMSAudioManager
import live.hms.video.audio.HMSAudioManager.AudioDevice
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.database.EventsDatabase
import live.hms.video.error.HMSException
import live.hms.video.events.EventsApiClient
import live.hms.video.media.settings.HMSLogSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSAudioListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSSpeaker
import live.hms.video.services.LogAlarmManager
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.LogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** Log storage, audio output, stats and levels, offline analytics, reconnection. */
class ObserverJobsTest : RoomHarness() {

    /** Builds an SDK with log storage kept under [limit]; returns what its clean-up alarm does when fired. */
    private fun buildWithLogStorage(limit: Long): () -> Unit {
        // Building alone schedules the clean-up. The alarm is read straight after, and single()
        // fails the test if the build scheduled none or more than one.
        HMSSDK.Builder(app).setLogSettings(HMSLogSettings(isLogStorageEnabled = true, maxDirSizeInBytes = limit)).build()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // Calling the returned lambda plays the alarm going off: it hands the receiver the intent
        // saved in the PendingIntent. That intent carries the size limit, as the first test
        // checks.
        return { LogAlarmManager().onReceive(app, shadowOf(alarm.operation).savedIntent) }
    }

    /**
     * Polls check until it holds, pumping the looper for 20 ms between tries. After timeoutMs, 20
     * s by default, the inner check throws IllegalStateException naming what. That inner call
     * takes two arguments, so it resolves to the Kotlin stdlib check, not the zero-argument
     * parameter.
     */
    private fun until(what: String, timeoutMs: Long = 20_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            pump(20)
        }
    }

    @Test
    fun logStorageWritesTheLogAndSchedulesItsCleanUp() {
        HMSSDK.Builder(app).setLogSettings(HMSLogSettings(isLogStorageEnabled = true, maxDirSizeInBytes = 5000)).build()
        HMSLogger.e("Test", "ada logged this")
        // listFiles returns null if the directory was never made. orEmpty turns that into no
        // files, so the assertion fails instead of throwing.
        val logs = File(app.filesDir, "sdk-logs").listFiles().orEmpty()
        assertTrue(logs.any { it.readText().contains("E/Test: ada logged this") })
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(LogAlarmManager::class.java.name, intent.component!!.className)
        // The limit given to the builder travels as an intent extra. The default of 0 when the
        // extra is missing would not match 5000.
        assertEquals(5000L, intent.getLongExtra("max_dir_size_in_bytes", 0))
        LogUtils.closeLogging()
    }

    @Test
    fun logCleanUpDeletesTheOldestFilesOverTheLimitButNotTheOpenOnes() {
        val dir = File(app.filesDir, "sdk-logs")
        val fire = buildWithLogStorage(1000)
        // Two old files and the open one fit in 1000 bytes, the third old file does not: only the oldest goes.
        val size = ((1000 - dir.walk().filter { it.isFile }.sumOf { it.length() }) / 2).toInt()
        // Modification times of 1 000 000, 2 000 000 and 3 000 000 ms make old-1 the oldest. The
        // assertion below shows the oldest file is deleted first.
        val old = (1..3).map { i -> File(dir, "old-$i.txt").apply { writeText("x".repeat(size)); setLastModified(1_000_000L * i) } }
        fire()
        assertEquals(listOf(false, true, true), old.map { it.exists() })
        // A new build starts a new file and replaces the alarm's limit: everything but the open file goes.
        buildWithLogStorage(0)()
        assertEquals(listOf(false, false, false), old.map { it.exists() })
        // Counting the whole directory also covers the log the first build opened, not just the
        // old-* files.
        assertEquals(1, dir.listFiles()!!.size)
        LogUtils.closeLogging()
    }

    @Test
    fun audioOutputFollowsTheAppAndAPluggedHeadset() {
        val audioManager = app.getSystemService(AudioManager::class.java)!!
        val device = { type: Int -> AudioDeviceInfoBuilder.newBuilder().setType(type).build() }
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        // The speaker and earpiece are current outputs, while the headset is only a possible
        // communication device. The SDK's list therefore starts without the headset.
        shadowOf(audioManager).setOutputDevices(listOf(speaker, earpiece))
        shadowOf(audioManager).setAvailableCommunicationDevices(listOf(speaker, earpiece, headset))
        val ada = joined("ada")
        // Right after join the device list can still be empty, so this waits until the audio
        // manager has filled it.
        until("audio manager start") { ada.sdk.getAudioDevicesList().isNotEmpty() }
        assertEquals(setOf(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE), ada.sdk.getAudioDevicesList().toSet())
        assertEquals(AudioDevice.SPEAKER_PHONE, ada.sdk.getAudioOutputRouteType())
        // Joining switches the platform audio mode to in-communication, with the speaker chosen by
        // default.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)

        ada.sdk.switchAudioOutput(AudioDevice.EARPIECE)
        assertEquals(AudioDevice.EARPIECE, ada.sdk.getAudioOutputRouteType())
        // The switch shows up on the platform as well: the shadow's communication device becomes
        // the earpiece.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audioManager.communicationDevice!!.type)
        ada.sdk.setAudioMode(AudioManager.MODE_NORMAL)
        // The mode change is applied later through the looper, so it is polled rather than read at
        // once.
        until("audio mode") { audioManager.mode == AudioManager.MODE_NORMAL }

        // Listener callbacks may run on SDK threads while the test reads, hence a copy-on-write
        // list.
        val changes = CopyOnWriteArrayList<String>()
        ada.sdk.setAudioDeviceChangeListener(object : HMSAudioManager.AudioManagerDeviceChangeListener {
            override fun onAudioDeviceChanged(selectedAudioDevice: AudioDevice?, availableAudioDevices: MutableSet<AudioDevice>?) {
                // Sorting the available set makes the string independent of set order, e.g.
                // "WIRED_HEADSET [SPEAKER_PHONE, WIRED_HEADSET]".
                changes += "$selectedAudioDevice ${availableAudioDevices?.sorted()}"
            }
            override fun onError(error: HMSException?) { changes += "error" }
        })
        // Passing true notifies the registered device callbacks, which is what lets the SDK see
        // the headset.
        shadowOf(audioManager).addOutputDevice(headset, true)
        // The headset takes the earpiece's place, so the earpiece the app chose gives way to it.
        // (a change the earpiece switch gave may still reach the new listener first)
        until("device change") { changes.any { it.startsWith("WIRED_HEADSET") } }
        // The last change shows the headset selected and the earpiece gone from the available
        // devices.
        assertEquals("WIRED_HEADSET [SPEAKER_PHONE, WIRED_HEADSET]", changes.last())
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audioManager.communicationDevice!!.type)
    }

    @Test
    fun statsObserverGetsTheLocalTrackStatsUntilRemoved() {
        val ada = joined("ada")
        val stats = CopyOnWriteArrayList<String>()
        ada.sdk.addRtcStatsObserver(object : HMSStatsObserver {
            override fun onRemoteVideoStats(videoStats: HMSRemoteVideoStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) {}
            override fun onRemoteAudioStats(audioStats: HMSRemoteAudioStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) {}
            override fun onLocalVideoStats(videoStats: HMSLocalVideoStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) {
                // Recording the track id and peer name lets the asserts tie each report to ada's
                // own tracks.
                stats += "video ${hmsTrack?.trackId} ${hmsPeer?.name}"
            }
            override fun onLocalAudioStats(audioStats: HMSLocalAudioStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) {
                stats += "audio ${hmsTrack?.trackId} ${hmsPeer?.name}"
            }
            override fun onRTCStats(rtcStats: HMSRTCStatsReport) { stats += "rtc" }
        })
        val local = ada.sdk.getLocalPeer()!!
        // Waits for both a local video report and an RTC report, with a 10 s limit.
        until("video stats: $stats", 10_000) { stats.any { it.startsWith("video") } && "rtc" in stats }
        assertTrue(stats.toString(), "video ${local.videoTrack!!.trackId} ada" in stats)
        assertTrue(stats.toString(), "audio ${local.audioTrack!!.trackId} ada" in stats)
        // One report a bundle; every bundle but perhaps the first, sent before the video was published, has the local video.
        assertTrue(stats.toString(), stats.count { it == "rtc" } <= stats.count { it.startsWith("video") } + 1)
        ada.sdk.removeRtcStatsObserver()
        // The count is taken 200 ms after removal, so a report already queued is counted first.
        // The following 2500 ms must then add nothing.
        pump(200)
        val count = stats.size
        pump(2500)
        assertEquals(count, stats.size)
    }

    @Test
    fun audioObserverHearsTheActiveSpeakers() {
        val ada = joined("ada")
        val bob = joined("bob")
        // Bob must already have ada's audio track, or a level update could not name it.
        bob.await("track TRACK_ADDED AUDIO ada")
        val heard = CopyOnWriteArrayList<String>()
        bob.sdk.addAudioObserver(object : HMSAudioListener {
            override fun onAudioLevelUpdate(speakers: Array<HMSSpeaker>) {
                heard += speakers.joinToString { "${it.peer?.name} ${it.hmsTrack?.trackId} ${it.level}" }
            }
        })
        // Has the server send a level of 42 for ada's peer id. The first update bob hears must
        // carry ada, her audio track id and that level unchanged.
        server.speak(ada.sdk.getLocalPeer()!!.peerID, 42)
        until("speakers") { heard.isNotEmpty() }
        assertEquals("ada ${ada.sdk.getLocalPeer()!!.audioTrack!!.trackId} 42", heard.first())
    }

    @Test
    fun previewMeasuresTheNetworkQuality() {
        val ada = member("ada")
        // The copied config turns on the network-quality test during preview. ada is passed as the
        // preview listener.
        ada.sdk.preview(ada.config.copy(captureNetworkQualityInPreview = true), ada)
        ada.await("peer NETWORK_QUALITY_UPDATED ada")
        // Localhost serves the speed test far above the 1000 kB/s the server's top score asks.
        assertEquals(5, ada.sdk.getLocalPeer()!!.networkQuality!!.downlinkQuality)
    }

    @Test
    fun analyticsThatCannotBeSentAreKeptAndSentOnTheNextConnection() {
        // The property points the SDK's events client at the room server's analytics endpoint. It
        // is cleared at the end of the test.
        System.setProperty(EventsApiClient.ENDPOINT_PROPERTY, server.analyticsEndpoint)
        val dao = EventsDatabase.getInstance(app).logDao()
        val ada = member("ada")
        // With the token refused, preview reports an error, and its preview.failure event is kept
        // in the database rather than posted.
        server.refusedTokens += ada.config.authtoken
        ada.sdk.preview(ada.config, ada)
        ada.await("error")
        // getAllEvents is a suspending DAO call, so each poll runs it in runBlocking.
        until("stored preview.failure") { runBlocking { dao.getAllEvents() }.any { it.eventName == "preview.failure" } }

        // Clearing the refusal lets the join succeed. The event stored earlier is then posted over
        // the new connection.
        server.refusedTokens.clear()
        ada.sdk.join(ada.config, ada)
        ada.await("onJoin")
        until("posted preview.failure") {
            server.analyticsEvents.any { it.asJsonObject["event"].asString == "preview.failure" }
        }
        val posted = server.analyticsEvents.first { it.asJsonObject["event"].asString == "preview.failure" }.asJsonObject
        // The posted event still carries the token it was recorded with.
        assertEquals(ada.config.authtoken, posted["token"].asString)
        // Once posted, the stored rows are deleted, leaving the table empty.
        until("stored events deleted") { runBlocking { dao.getAllEvents() }.isEmpty() }
        System.clearProperty(EventsApiClient.ENDPOINT_PROPERTY)
    }

    @Test
    fun aDroppedSocketReconnectsAndThePeerStaysInTheRoom() {
        val ada = joined("ada")
        val bob = joined("bob")
        val adaId = ada.sdk.getLocalPeer()!!.peerID
        // from skips events ada got before the drop, so earlier reconnection events cannot match.
        val from = ada.events.size
        // The server closes ada's socket only; the room still holds her peer.
        server.dropSocket(adaId)
        ada.await("onReconnecting", from)
        ada.await("onReconnected", from)
        // After reconnecting, ada still sees bob, and bob never saw ada leave.
        assertEquals(listOf("bob"), ada.sdk.getRemotePeers().map { it.name })
        assertTrue(bob.events.none { it == "peer PEER_LEFT ada" })
    }
}
