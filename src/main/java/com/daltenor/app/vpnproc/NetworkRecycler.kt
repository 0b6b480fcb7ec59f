package com.daltenor.app.vpnproc

import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.SystemClock

/**
 * Recycles the VPN session after a network change: while connected and in the background, a
 * network change reported by [RecyclePolicy] schedules a delayed check that triggers
 * `recycle("network_change")` once the policy says it is due.
 */
class NetworkRecycler(
    private val controller: VpnSessionController,
    private val handler: Handler,
    private val policy: RecyclePolicy = RecyclePolicy(),
) {
    /**
     * One shared Runnable, so removeCallbacks can cancel the earlier pending check before a new
     * one is posted.
     */
    private val check = Runnable { fireIfDue() }

    private fun fireIfDue() {
        // Only recycle in the background.
        if (controller.isUiForeground()) return
        if (controller.currentState() != HostState.CONNECTED) return
        // Conditions are re-checked when the delayed check fires.
        val now = SystemClock.elapsedRealtime()
        if (policy.shouldFire(now)) {
            controller.recycle("network_change")
        } else {
            // A candidate held back by the minimum interval stays pending: check again when it may fire.
            policy.pendingRetryMs()?.let { handler.postDelayed(check, (it - now).coerceAtLeast(0)) }
        }
    }

    fun onNetwork(network: Network?, capabilities: NetworkCapabilities?) {
        // A null network gives a null key, which is passed on to the policy as it is.
        val key = network?.let { RecyclePolicy.NetworkKey(it.toString(), RecyclePolicy.transportOf(capabilities)) }
        if (controller.isUiForeground() || controller.currentState() != HostState.CONNECTED) {
            // Rebasing keeps the policy's baseline current without scheduling anything.
            policy.rebase(key) // no recovery context (UI pinned or not running)
            return
        }
        policy.onNetwork(key, SystemClock.elapsedRealtime())?.let { dueMs ->
            handler.removeCallbacks(check)
            // A due time already in the past is clamped to 0, so the check runs at once.
            handler.postDelayed(check, (dueMs - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        }
    }
}
