/*
 * Sends each message to Logcat and appends it to a file in the app's files directory, rotating
 * that file to a single backup once it grows past the size limit. File writes and tail need init
 * first; until then they do nothing or return an empty string.
 */
package br.com.calvenex.rota.util

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Instant

/**
 * Log simples em arquivo (<ctx.filesDir>/app.log) + Logcat.
 */
object AppLog {
    private const val TAG = "PrimeRota"
    private const val MAX_BYTES = 524_288L // 512 KiB

    private lateinit var file: File

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "app.log")
    }

    @Synchronized
    private fun write(level: String, msg: String, t: Throwable?) {
        // Before init, messages still reach Logcat but are dropped from the file.
        if (!this::file.isInitialized) return
        try {
            // The size is checked before appending, so the file can pass MAX_BYTES by one line;
            // deleting the old backup keeps only one.
            if (file.length() > MAX_BYTES) {
                val old = File(file.parentFile, "app.log.1")
                old.delete(); file.renameTo(old)
            }
            val sb = StringBuilder()
            sb.append(Instant.now().toString()).append(' ').append(level).append(' ').append(msg)
            // The file gets only the throwable's class and message; the stack trace goes to
            // Logcat.
            if (t != null) sb.append(" | ").append(t.javaClass.simpleName).append(": ").append(t.message ?: "")
            sb.append('\n')
            file.appendText(sb.toString())
        } catch (_: Throwable) { /* nunca deixar o log derrubar o app */ }
    }

    fun i(msg: String) { Log.i(TAG, msg); write("I", msg, null) }
    fun w(msg: String, t: Throwable? = null) { Log.w(TAG, msg, t); write("W", msg, t) }
    fun e(msg: String, t: Throwable? = null) { Log.e(TAG, msg, t); write("E", msg, t) }

    /** Últimas N letras do log. */
    fun tail(maxChars: Int = 4000): String = try {
        val s = if (this::file.isInitialized) file.readText() else ""
        // With 5000 characters and the default limit, this returns characters 1000 to 4999.
        if (s.length > maxChars) s.takeLast(maxChars) else s
    } catch (_: Throwable) { "" }
}
