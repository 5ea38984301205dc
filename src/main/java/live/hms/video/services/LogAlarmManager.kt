package live.hms.video.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.LogUtils

/**
 * Keeps the log directory under a size: [scheduleWork] sets an hourly alarm, and on each alarm
 * this receiver deletes the oldest log files until the directory fits.
 */
class LogAlarmManager : BroadcastReceiver() {

    companion object {
        private const val TAG = "LogAlarmManager"
        private const val EXTRA_MAX_DIR_SIZE = "max_dir_size_in_bytes"
        /**
         * The code must stay the same on every call so that getBroadcast finds the same
         * PendingIntent.
         */
        private const val REQUEST_CODE = 4242
    }

    fun scheduleWork(context: Context, maxDirSizeInBytes: Long) {
        val intent = Intent(context, LogAlarmManager::class.java)
            .putExtra(EXTRA_MAX_DIR_SIZE, maxDirSizeInBytes)
        // Scheduling again replaces the earlier alarm and its size.
        val pendingIntent = PendingIntent.getBroadcast(
            context, REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Inexact and ELAPSED_REALTIME, so the system may batch it and won't wake the device for
        // it. The first cleanup can run later than one hour after scheduling.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
            AlarmManager.INTERVAL_HOUR,
            pendingIntent
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the extra has no limit, so nothing is deleted.
        val maxDirSizeInBytes = intent.getLongExtra(EXTRA_MAX_DIR_SIZE, Long.MAX_VALUE)
        // Files are sorted oldest first. A missing or unlistable directory ends the run.
        val files = LogUtils.logDirectory(context).listFiles()?.sortedBy { it.lastModified() } ?: return
        var size = files.sumOf { it.length() }
        // The files being written now are kept even when they alone are over the size.
        for (file in files) {
            if (size <= maxDirSizeInBytes) break
            if (LogUtils.isOpen(file)) continue
            size -= file.length()
            file.delete()
            HMSLogger.d(TAG, "Deleted old log file ${file.name}")
        }
    }
}
