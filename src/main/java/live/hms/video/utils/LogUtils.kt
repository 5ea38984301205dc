/*
 * Appends timestamped log lines to per-session text files under the app's files directory. A start
 * closes any open session, makes the directory, names the session from the current time and writes
 * a header line to the main file. Each write then goes to "<session>-<name>.txt", opening a writer
 * on first use and flushing after every line. Before a start and after closeLogging, writes are
 * dropped silently because the directory and the session name are null.
 */
package live.hms.video.utils

import android.content.Context
import android.os.Build
import live.hms.video.sdk.models.FrameworkInfo
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the log to files in the app's storage while log storage is on: one main file per
 * [staticFileWriterStart], and one per [HMSLogger.LogFiles] beside it.
 */
object LogUtils {

    private const val LOG_DIRECTORY = "sdk-logs"

    private var sessionName: String? = null
    private var directory: File? = null
    private val writers = HashMap<String, FileWriter>()

    fun logDirectory(context: Context) = File(context.filesDir, LOG_DIRECTORY)

    /**
     * The files written since the last start; the clean-up leaves them in place.
     */
    @Synchronized
    internal fun isOpen(file: File) = sessionName != null && file.name.startsWith(sessionName!!)

    @Synchronized
    fun staticFileWriterStart(context: Context, frameworkInfo: FrameworkInfo) {
        closeLogging()
        directory = logDirectory(context).apply { mkdirs() }
        // Every file of the session begins with this name, which is what isOpen matches by prefix.
        sessionName = "log-" + SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(Date())
        write(
            "Started: framework=${frameworkInfo.framework.serverName} " +
                "frameworkVersion=${frameworkInfo.frameworkVersion} " +
                "frameworkSdkVersion=${frameworkInfo.frameworkSdkVersion} " +
                "android=${Build.VERSION.RELEASE} device=${Build.MANUFACTURER} ${Build.MODEL}"
        )
    }

    internal fun write(line: String) = writeToFile("main", line)

    @Synchronized
    internal fun writeToFile(name: String, line: String) {
        val dir = directory ?: return
        val session = sessionName ?: return
        // The writer opens in append mode, so an existing file with this name keeps its earlier
        // lines.
        val writer = writers.getOrPut(name) { FileWriter(File(dir, "$session-$name.txt"), true) }
        writer.write("${System.currentTimeMillis()} $line\n")
        writer.flush()
    }

    @Synchronized
    fun closeLogging() {
        // Every writer is closed and the map emptied, so the next start opens fresh files under
        // its new session name.
        writers.values.forEach { it.close() }
        writers.clear()
        directory = null
        sessionName = null
    }
}
