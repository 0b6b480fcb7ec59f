package com.daltenor.app

/** Closed set of startup failure reason tokens; unknown details collapse to "other". */
internal object VpnStartupFailureReason {
    private const val NATIVE_TUN = "native-tun-start-failed"
    private val details = setOf("no_interface", "core_not_running", "detach_failed", "threw")
    /**
     * An optional minus sign and 1–6 digits are allowed: "rc=-13" passes, "rc=1234567" does not.
     */
    private val rcDetail = Regex("^rc=-?[0-9]{1,6}$")

    fun rc(code: Int): String = "rc=$code"

    fun nativeTun(detail: String): String {
        // For example, "threw" gives "native-tun-start-failed:threw", and any free text gives
        // "native-tun-start-failed:other".
        val safe = if (detail in details || rcDetail.matches(detail)) detail else "other"
        return "$NATIVE_TUN:$safe"
    }
}
