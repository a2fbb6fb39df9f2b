package com.fenrilor.sdk

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

enum class LogLevel { DEBUG, INFO, WARN, ERROR }

/**
 * Keeps the app's custom log lines, each with its time and level, until they are written out
 * for a bug report. Safe to call from any thread.
 */
class Logger {
    private val lines = mutableListOf<String>()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun log(level: LogLevel, message: String) = synchronized(lines) {
        lines += "${timeFormat.format(Date())} $level $message"
    }

    fun clear() = synchronized(lines) { lines.clear() }

    /**
     * Writes the lines to a new file in the cache dir, or returns null when nothing was logged.
     */
    fun writeLogsToFile(context: Context): File? = synchronized(lines) {
        if (lines.isEmpty()) return null
        File.createTempFile("logs_", ".txt", context.cacheDir).apply {
            writeText(lines.joinToString("\n", postfix = "\n"))
        }
    }
}
