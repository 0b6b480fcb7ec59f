package com.daltenor.app.corehost

import org.json.JSONObject

/** Whether a session key may be installed, from the host's security posture. */
object KeyInstallPolicy {
    /** Refused while a debugger is connected or a tracer is attached. */
    fun allowed(posture: JSONObject): Boolean =
        !posture.optBoolean("debugger_connected", false) && !posture.optBoolean("traced", false)
}
