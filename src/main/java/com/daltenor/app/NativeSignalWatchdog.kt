/*
 * Keeps a sentinel file in the files directory while a core runs: markCoreStarting writes it with
 * this process's pid, name and start time, and markCoreStopped deletes it. While it exists, memory
 * figures from /proc/self/status and the UI's runtime context are merged into it through
 * SentinelFileUpdates. Each of these writes is admitted by a SentinelSamplingGate tied to the
 * current token and to its own last-write time. checkPreviousCrash reads a sentinel left by
 * another pid, matches it against the OS's recorded exits and logs the match before deleting the
 * file. lock guards the token and sentinel fields and is also handed to SentinelFileUpdates.
 */
package com.daltenor.app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import java.io.File
import org.json.JSONObject

/**
 * The VPN sentinel: a JSON file that exists while the core runs. A sentinel found by a later
 * process means the earlier one died with its core up; its exit is then looked up and logged.
 */
object NativeSignalWatchdog {
    private const val TAG = "NativeSignalWatchdog"
    private const val SENTINEL = "vpn_sentinel.json"
    private val MEMORY_KEYS = listOf("VmRSS", "VmHWM", "RssAnon", "RssFile", "VmSwap")

    private val lock = Any()
    /**
     * Only grows, so each core start gets a fresh token. Any writer still holding an earlier token
     * is refused after a restart or a stop.
     */
    private var tokens = 0L
    @Volatile private var currentToken = 0L
    @Volatile private var sentinel: File? = null
    /**
     * Native and UI writes keep separate last-write times, so each is rate-limited on its own.
     * Both are reset on every start.
     */
    @Volatile private var lastNativeSampleMs = 0L
    @Volatile private var lastDartUpdateMs = 0L

    /** Writes the sentinel for a starting core and opens a new sampling token. */
    fun markCoreStarting(context: Context) {
        val file = File(context.filesDir, SENTINEL)
        synchronized(lock) {
            sentinel = file
            currentToken = ++tokens
            lastNativeSampleMs = 0L
            lastDartUpdateMs = 0L
            try {
                file.writeText(
                    JSONObject()
                        .put("pid", Process.myPid())
                        .put("process", ProcessRole.processName(context) ?: JSONObject.NULL)
                        .put("started_at_ms", System.currentTimeMillis())
                        .put("runtime_context", JSONObject())
                        .toString(),
                )
            } catch (e: Exception) {
                // A failed write is only logged; the token is still opened.
                NativeDebugLogBridge.w(TAG, "Sentinel write failed: ${e.message}", e)
            }
        }
    }

    /** The core stopped cleanly: the sentinel goes and the sampling token ends. */
    fun markCoreStopped() {
        synchronized(lock) {
            // Clearing the token first makes every gate refuse later writes. The sentinel field is
            // kept, so applyDartUpdate still finds a file but is refused.
            currentToken = 0L
            sentinel?.delete()
        }
    }

    fun currentSamplingToken(): Long = currentToken

    /** Publishes this process's memory figures into the sentinel, at most once per interval. */
    fun refreshNativeMemory(context: Context, token: Long) {
        // The figures are gathered before the gate decides. Keys missing from the status text are
        // left out; for example VmSwap becomes "vmswap_kb" only when present.
        val status = File("/proc/self/status").readText()
        val distribution = JSONObject()
        MEMORY_KEYS.forEach { key ->
            SentinelSampling.parseStatusKb(status, key)?.let { distribution.put("${key.lowercase()}_kb", it) }
        }
        val nowMs = SystemClock.elapsedRealtime()
        // Built from the caller's token and the native last-write time.
        val gate = SentinelSamplingGate(token, ::currentSamplingToken, lastNativeSampleMs)
        if (SentinelFileUpdates.applyNative(
                File(context.filesDir, SENTINEL), lock, gate, nowMs, distribution, System.currentTimeMillis(),
            )
        ) {
            // Only an applied write starts a new interval.
            lastNativeSampleMs = nowMs
        }
    }

    /** The UI's runtime context (sentinel.update) for the running core's sentinel. */
    fun applyDartUpdate(update: JSONObject): Boolean {
        // False when this process has never marked a core starting.
        val file = sentinel ?: return false
        val nowMs = SystemClock.elapsedRealtime()
        // The live token serves as both the gate's token and its current value, so only the
        // nonzero check and the interval decide.
        val gate = SentinelSamplingGate(currentToken, ::currentSamplingToken, lastDartUpdateMs)
        val applied = SentinelFileUpdates.applyDart(file, lock, gate, nowMs, update, System.currentTimeMillis())
        if (applied) lastDartUpdateMs = nowMs
        return applied
    }

    /** Looks for a sentinel left by a process that died, logs that process's exit and clears it. */
    fun checkPreviousCrash(context: Context, role: ProcessRole) {
        try {
            val file = File(context.filesDir, SENTINEL)
            val left = SentinelFileUpdates.read(file) ?: return
            val pid = left.optInt("pid", 0)
            // A sentinel with this process's own pid was written here, so no earlier process died.
            if (pid == Process.myPid()) return
            val startedAtMs = left.optLong("started_at_ms", 0L)
            // The last sign of life is the runtime context's updated_at_ms, or the start time. The
            // maxOf below keeps the window end from falling before its start.
            val lastSeenMs = left.optJSONObject("runtime_context")?.optLong("updated_at_ms", startedAtMs) ?: startedAtMs
            val processName = if (left.isNull("process")) null else left.optString("process")
            // Chooses among the exits recorded for that pid and process name, given the session's
            // start and last-seen times.
            val exit = PreviousProcessExitPolicy.selectForSession(
                exitsOf(context, pid, processName),
                startedAtMs,
                maxOf(startedAtMs, lastSeenMs),
            )
            val detail = if (exit == null) {
                "no exit record"
            } else {
                "reason=${PreviousProcessExitPolicy.reasonLabel(exit.reasonCode)} " +
                    "kill_class=${PreviousProcessExitPolicy.killClass(exit.reasonCode, exit.status)} " +
                    "crash_type=${PreviousProcessExitPolicy.crashType(exit.reasonCode, exit.status)} " +
                    "importance=${exit.importance} pss_kb=${exit.pssKb}"
            }
            NativeDebugLogBridge.w(TAG, "Core of pid=$pid ended without a stop (checked by ${role.wire}): $detail")
            // Deleted after logging, so each leftover is reported once. If anything above throws,
            // the file stays for the next check.
            file.delete()
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "Previous crash check failed: ${e.message}", e)
        }
    }

    /**
     * The newest exit recorded for that pid and name, or null when there is none.
     */
    fun findExitByPid(context: Context, pid: Int, processName: String): PreviousProcessExit? =
        exitsOf(context, pid, processName).maxByOrNull { it.timestampMs }

    /** From the UI: a sentinel with no VPN process [alive] behind it is a core that died. */
    fun checkVpnSentinelFromUi(context: Context, alive: () -> Boolean) {
        // Acts only when a sentinel exists and no VPN process is alive; a live VPN process's
        // sentinel belongs to that process.
        if (File(context.filesDir, SENTINEL).isFile && !alive()) checkPreviousCrash(context, ProcessRole.UI)
    }

    private fun exitsOf(context: Context, pid: Int, processName: String?): List<PreviousProcessExit> {
        // getHistoricalProcessExitReasons exists from API 30; on older systems the log says "no
        // exit record".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val am = context.getSystemService(ActivityManager::class.java) ?: return emptyList()
        // maxNum 0 asks for every stored record, and a pid of 0, read from a sentinel without one,
        // matches all pids.
        return am.getHistoricalProcessExitReasons(context.packageName, pid, 0)
            .filter { processName == null || it.processName == processName }
            .map { PreviousProcessExit(it.timestamp, it.reason, it.status, it.importance, it.pss, it.pid, it.processName) }
    }
}
