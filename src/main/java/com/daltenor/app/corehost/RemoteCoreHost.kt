/*
 * Answers core-host calls without opening any connection. Construction reports a failed bind to
 * the policy, and every call replies HOST_UNAVAILABLE at once. A companion check looks for the VPN
 * process by name.
 */
package com.daltenor.app.corehost

import android.app.ActivityManager
import android.content.Context
import com.daltenor.app.ProcessRole
import org.json.JSONObject

/**
 * The core host of split mode, in the VPN process. This build packages single mode and ships no
 * split-mode host service, so there is nothing to bind: every call is answered HOST_UNAVAILABLE.
 */
class RemoteCoreHost(context: Context, policy: Policy) : CoreHost {
    /** What the host connection reports to its owner. */
    interface Policy {
        fun onBindResult(bound: Boolean)
        fun onHello(abi: Int)
        fun onHostDied(pid: Int, epoch: Long, sessionActive: Boolean)
        fun onHostLostWhileBackground()
    }

    init {
        // Reported once at construction, so the owner learns immediately that nothing is bound.
        policy.onBindResult(false)
    }

    override fun call(method: String, args: JSONObject, payload: ByteArray?, reply: (JSONObject) -> Unit) {
        // The reply is synchronous and ignores method, args and payload.
        reply(
            CoreHostProtocol.reply(
                CoreHostProtocol.Code.HOST_UNAVAILABLE,
                CoreHostProtocol.hostErrorString(CoreHostProtocol.Code.HOST_UNAVAILABLE),
            ),
        )
    }

    companion object {
        /** Whether the app's VPN process is running now. */
        fun isVpnProcessAlive(context: Context): Boolean {
            // Without an ActivityManager the process list cannot be read, so the answer is false.
            val am = context.getSystemService(ActivityManager::class.java) ?: return false
            val name = ProcessRole.vpnProcessName(context.packageName)
            // A null process list counts as empty, so the answer is then false.
            return am.runningAppProcesses.orEmpty().any { it.processName == name }
        }
    }
}
