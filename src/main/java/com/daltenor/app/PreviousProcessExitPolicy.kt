/*
 * Turns integer process-exit reason codes into string labels and categories, and picks which
 * recorded exit belongs to a session window. reasonLabel names each code, killClass groups kills
 * by cause and returns null for crash-like exits, and crashType maps the same inputs to a crash
 * category. selectForSession widens the session bounds by a fixed skew tolerance before choosing
 * the latest matching exit.
 */
package com.daltenor.app

import android.system.OsConstants

object PreviousProcessExitPolicy {
    /**
     * reasonLabel, killClass and crashType all switch on these values, so any new code needs a
     * branch in each of them or it falls to their else case.
     */
    const val REASON_UNKNOWN = 0
    const val REASON_EXIT_SELF = 1
    const val REASON_SIGNALED = 2
    const val REASON_LOW_MEMORY = 3
    const val REASON_CRASH = 4
    const val REASON_CRASH_NATIVE = 5
    const val REASON_ANR = 6
    const val REASON_INITIALIZATION_FAILURE = 7
    const val REASON_PERMISSION_CHANGE = 8
    const val REASON_EXCESSIVE_RESOURCE_USAGE = 9
    const val REASON_USER_REQUESTED = 10
    const val REASON_USER_STOPPED = 11
    const val REASON_DEPENDENCY_DIED = 12
    const val REASON_OTHER = 13
    const val REASON_FREEZER = 14
    const val REASON_PACKAGE_STATE_CHANGE = 15
    const val REASON_PACKAGE_UPDATED = 16
    const val REASON_MEMORY_LIMITER = 17
    const val REASON_ANOMALY = 18

    /**
     * Five minutes: 5 × 60 × 1000 = 300,000 ms.
     */
    private const val CLOCK_SKEW_TOLERANCE_MS = 5 * 60 * 1000L

    /**
     * Codes outside 1..18, including REASON_UNKNOWN (0), all fall to "unknown".
     */
    fun reasonLabel(reason: Int): String =
        when (reason) {
            REASON_EXIT_SELF -> "exit_self"
            REASON_SIGNALED -> "signaled"
            REASON_LOW_MEMORY -> "low_memory"
            REASON_CRASH -> "java_crash"
            REASON_CRASH_NATIVE -> "native_crash"
            REASON_ANR -> "anr"
            REASON_INITIALIZATION_FAILURE -> "initialization_failure"
            REASON_PERMISSION_CHANGE -> "permission_change"
            REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
            REASON_USER_REQUESTED -> "user_requested"
            REASON_USER_STOPPED -> "user_stopped"
            REASON_DEPENDENCY_DIED -> "dependency_died"
            REASON_OTHER -> "other"
            REASON_FREEZER -> "freezer"
            REASON_PACKAGE_STATE_CHANGE -> "package_state_change"
            REASON_PACKAGE_UPDATED -> "package_updated"
            REASON_MEMORY_LIMITER -> "memory_limiter"
            REASON_ANOMALY -> "anomaly"
            else -> "unknown"
        }

    /**
     * Null means "not a kill": it is returned for crash and ANR reasons, and for SIGNALED with any
     * status other than SIGKILL. A null reason, REASON_EXIT_SELF, REASON_INITIALIZATION_FAILURE,
     * REASON_UNKNOWN and unlisted codes all give "unknown".
     */
    fun killClass(reason: Int?, status: Int): String? =
        when (reason) {
            REASON_LOW_MEMORY, REASON_MEMORY_LIMITER -> "low_memory"
            REASON_EXCESSIVE_RESOURCE_USAGE, REASON_ANOMALY -> "resource"
            REASON_USER_REQUESTED, REASON_USER_STOPPED -> "user"
            REASON_DEPENDENCY_DIED, REASON_PACKAGE_STATE_CHANGE, REASON_PACKAGE_UPDATED,
            REASON_PERMISSION_CHANGE -> "dependency"
            // status is compared with a signal number, so SIGKILL gives "sigkill" while an exit
            // signaled by SIGSEGV gives null.
            REASON_SIGNALED -> if (status == OsConstants.SIGKILL) "sigkill" else null
            REASON_OTHER, REASON_FREEZER -> "oem_or_system"
            REASON_CRASH, REASON_CRASH_NATIVE, REASON_ANR -> null
            else -> "unknown"
        }

    /**
     * The branches are ordered so that SIGKILL is tested before the general SIGNALED case: a
     * killed process becomes "process_killed", while any other signal counts as "native_crash". A
     * null reason, and every reason not listed (including low-memory and user kills), also give
     * "process_killed".
     */
    fun crashType(reason: Int?, status: Int): String =
        when {
            reason == REASON_CRASH_NATIVE -> "native_crash"
            reason == REASON_SIGNALED && status == OsConstants.SIGKILL -> "process_killed"
            reason == REASON_SIGNALED -> "native_crash"
            reason == REASON_CRASH -> "crash"
            reason == REASON_ANR -> "anr"
            else -> "process_killed"
        }

    fun selectForSession(
        candidates: List<PreviousProcessExit>,
        sessionStartMs: Long,
        sessionEndMs: Long,
    ): PreviousProcessExit? {
        // Clamped at zero so a start near the epoch can't produce a negative bound.
        val lower = (sessionStartMs - CLOCK_SKEW_TOLERANCE_MS).coerceAtLeast(0)
        // Guards the addition against Long overflow; for example, sessionEndMs = Long.MAX_VALUE
        // keeps upper at Long.MAX_VALUE instead of wrapping negative.
        val upper =
            if (sessionEndMs > Long.MAX_VALUE - CLOCK_SKEW_TOLERANCE_MS) Long.MAX_VALUE
            else sessionEndMs + CLOCK_SKEW_TOLERANCE_MS
        // Both bounds are inclusive, and the latest timestamp in range wins; an empty or fully
        // out-of-range list gives null. Example: a session from 1,000,000 to 2,000,000 accepts
        // exits from 700,000 to 2,300,000.
        return candidates
            .asSequence()
            .filter { it.timestampMs in lower..upper }
            .maxByOrNull { it.timestampMs }
    }
}
