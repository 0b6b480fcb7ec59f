/*
 * Installs, once per process, a default uncaught-exception handler. It writes a JSON record of the
 * crash (role wire name, mode, time, thread name and stack) into the core's crash directory, then
 * passes the crash to whichever handler was installed before. The installed flag turns later
 * install calls into no-ops, so the handler never wraps itself.
 */
package com.daltenor.app

import android.content.Context
import java.io.File
import org.json.JSONObject

/** Records an uncaught Java crash beside the core's crash logs, then hands on to the previous handler. */
object NativeCrashHandler {
    @Volatile
    private var installed = false

    @Synchronized
    fun install(context: Context, role: ProcessRole, mode: String) {
        if (installed) return
        installed = true
        val dir = File(context.filesDir, CoreRuntimeBootstrap.RUST_CRASH_DIR_NAME)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // The directory is created at crash time because it may not exist yet.
                dir.mkdirs()
                val atMs = System.currentTimeMillis()
                // Files are named by the millisecond, so two crashes in the same millisecond write
                // to the same file.
                File(dir, "java_crash_$atMs.json").writeText(
                    JSONObject()
                        .put("role", role.wire)
                        .put("mode", mode)
                        .put("at_ms", atMs)
                        .put("thread", thread.name)
                        .put("stack", error.stackTraceToString())
                        .toString(),
                )
            } catch (_: Throwable) {
            }
            // Write failures are swallowed above so the previous handler always receives the
            // crash; with none, nothing more happens here.
            previous?.uncaughtException(thread, error)
        }
    }
}
