/*
 * Tells whether the current process is the UI process or the one whose name ends in ":vpn", and
 * caches the answer after the first lookup. processName asks the platform on API 28+ and reads
 * /proc/self/cmdline before that.
 */
package com.daltenor.app

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File

enum class ProcessRole(val wire: String) {
    UI("ui"),
    VPN("vpn");

    companion object {
        const val VPN_PROCESS_SUFFIX = ":vpn"

        fun vpnProcessName(packageName: String): String =
            "$packageName$VPN_PROCESS_SUFFIX"

        fun fromProcessName(processName: String?): ProcessRole =
            if (processName?.endsWith(VPN_PROCESS_SUFFIX) == true) VPN else UI

        @Volatile
        private var cached: ProcessRole? = null

        fun current(context: Context): ProcessRole {
            // The cache is volatile but unsynchronised, so two racing threads may both compute and
            // store it.
            cached?.let { return it }
            return fromProcessName(processName(context)).also { cached = it }
        }

        fun processName(context: Context): String? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName()
            }
            return try {
                // cmdline is NUL-separated, so its first segment is the process name. An empty
                // read gives null, while a read failure falls back to the package name, which maps
                // to UI.
                File("/proc/self/cmdline")
                    .readText()
                    .substringBefore('\u0000')
                    .takeIf { it.isNotEmpty() }
            } catch (_: Exception) {
                context.packageName
            }
        }
    }
}
