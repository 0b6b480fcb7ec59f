/*
 * Mirrors each log call to android.util.Log. Only while a capture window is open does it also
 * append a timestamped line to a bounded in-memory deque that tail reads back. The window is an
 * elapsedRealtime deadline, so it closes by itself without a timer and is unaffected by wall-clock
 * changes.
 */
package com.daltenor.app

import android.os.SystemClock
import android.util.Log

/**
 * The app's log: every line goes to android.util.Log, and while capture is on (debug.set) the
 * recent lines are also kept for debug.tail.
 */
object NativeDebugLogBridge {
    /**
     * Beyond this many lines the oldest are dropped, so tail returns at most 2000 lines.
     */
    private const val MAX_LINES = 2_000

    private val lines = ArrayDeque<String>()
    /** Elapsed time until which capture is on; 0 when off. */
    @Volatile
    private var captureUntilMs = 0L

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        keep('D', tag, msg, null)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        keep('I', tag, msg, null)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
        keep('W', tag, msg, t)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        keep('E', tag, msg, t)
    }

    fun isCaptureEnabled(): Boolean = SystemClock.elapsedRealtime() < captureUntilMs

    /** Turns capture on for [expiresInMs], or off. */
    fun setCapture(enabled: Boolean, expiresInMs: Long) {
        // Turning capture off or passing a non-positive duration stores 0, which ends capture. For
        // example, setCapture(true, 60000) at elapsed 5000 keeps capture on until 65000. Lines
        // already kept stay until clear.
        captureUntilMs = if (enabled && expiresInMs > 0) SystemClock.elapsedRealtime() + expiresInMs else 0L
    }

    /** The newest [limit] kept lines, oldest first. */
    @Synchronized
    fun tail(limit: Int): List<String> = lines.toList().takeLast(limit.coerceAtLeast(0))

    @Synchronized
    fun clear() = lines.clear()

    @Synchronized
    private fun keep(level: Char, tag: String, msg: String, t: Throwable?) {
        if (!isCaptureEnabled()) return
        // Format "wallMs L/tag: msg"; a throwable adds only its toString, not its stack.
        lines.addLast("${System.currentTimeMillis()} $level/$tag: $msg" + (t?.let { " ($it)" } ?: ""))
        while (lines.size > MAX_LINES) lines.removeFirst()
    }
}
