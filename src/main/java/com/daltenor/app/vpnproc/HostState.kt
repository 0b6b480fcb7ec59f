package com.daltenor.app.vpnproc

/** The process-local host lifecycle state, with its wire name. */
enum class HostState(val wire: String) {
    IDLE("idle"),
    STARTING("starting"),
    AWAITING_TUN("awaiting_tun"),
    CONNECTED("connected"),
    STOPPING("stopping"),
    STOP_FAILED("stop_failed"),
    RECYCLING("recycling"),
    RESTORING("restoring");

    companion object {
        /**
         * Exact, case-sensitive match on the wire name; an unknown or null name yields null, never
         * a default state.
         */
        fun fromWire(s: String?): HostState? = entries.firstOrNull { it.wire == s }
    }
}
