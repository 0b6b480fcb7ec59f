/*
 * Maps each core-host placement to a wire string; fromWire turns a string back into a mode, or
 * null if none matches.
 */
package com.daltenor.app.corehost

/** Where the core host runs: in the app's process, or in a separate VPN process. */
enum class CoreHostMode(val wire: String) {
    SINGLE("single"),
    SPLIT("split");

    companion object {
        fun fromWire(wire: String?): CoreHostMode? = entries.firstOrNull { it.wire == wire }
    }
}
