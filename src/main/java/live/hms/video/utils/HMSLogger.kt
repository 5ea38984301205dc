package live.hms.video.utils

import android.util.Log

/**
 * The SDK's log: a message is written to logcat, and to the log file while log storage is on,
 * when its level is at least [level].
 */
object HMSLogger {

    /**
     * From the most to the least verbose; [OFF] logs nothing.
     */
    enum class LogLevel(internal val priority: Int) {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        OFF(Log.ASSERT)
    }

    /**
     * Files beside the main log file, for data too bulky for it.
     */
    enum class LogFiles(internal val fileName: String) {
        STATISTICS("statistics")
    }

    /**
     * Defaults to ERROR, so only e() writes anything until the level is lowered.
     */
    @Volatile
    var level: LogLevel = LogLevel.ERROR

    /**
     * The level the media engine's own log is asked to use.
     */
    @Volatile
    var webRtcLogLevel: LogLevel = LogLevel.OFF

    fun v(tag: String, message: String) = log(LogLevel.VERBOSE, tag, message, null)

    fun d(tag: String, message: String) = log(LogLevel.DEBUG, tag, message, null)

    fun i(tag: String, message: String) = log(LogLevel.INFO, tag, message, null)

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.WARN, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.ERROR, tag, message, throwable)

    /**
     * Writes [data] to [file] in the log directory while log storage is on; it does not go to
     * logcat.
     */
    fun logFile(file: LogFiles, tag: String, data: Any?) {
        // Unlike log(), this ignores level.
        LogUtils.writeToFile(file.fileName, "$tag: $data")
    }

    private fun log(messageLevel: LogLevel, tag: String, message: String, throwable: Throwable?) {
        // Comparison follows the declaration order from VERBOSE to OFF. For example, with level
        // WARN, d and i return here while w and e go on.
        if (level == LogLevel.OFF || messageLevel < level) return
        // The stack trace joins the message, so logcat and the file both get it.
        val text = if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable)
        Log.println(messageLevel.priority, tag, text)
        // File lines start with the level's first letter, for example "W/RetryScheduler: ...".
        LogUtils.write("${messageLevel.name.first()}/$tag: $text")
    }
}
