/*
 * Names who started a running session, each with its lowercase JSON string.
 */
package com.daltenor.app.vpnproc

/**
 * 运行中会话的发起方。
 *
 * 缺省/未知 wire 值一律归 [UI]。
 */
enum class SessionOrigin(val wire: String) {
    UI("ui"),
    HEADLESS("headless"),
    RECYCLE("recycle");

    companion object {
        /**
         * Exact, case-sensitive match: "UI" or null falls back to UI.
         */
        fun fromWire(wire: String?): SessionOrigin =
            entries.firstOrNull { it.wire == wire } ?: UI
    }
}
