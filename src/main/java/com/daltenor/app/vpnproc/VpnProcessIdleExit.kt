/*
 * Has a dedicated VPN process kill itself ten seconds after its service stops, unless a new start
 * cancels the pending exit first. Calls from any other process role are ignored.
 */
package com.daltenor.app.vpnproc

import android.app.Service
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.ProcessRole

/**
 * Ends a dedicated VPN process once its VPN service has stopped and stayed stopped; a new service
 * start withdraws the pending exit. The app's main process is never ended here.
 */
object VpnProcessIdleExit {
    private const val IDLE_EXIT_DELAY_MS = 10_000L

    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val exit = Runnable {
        NativeDebugLogBridge.i("VpnProcessIdleExit", "VPN process idle; exiting")
        Process.killProcess(Process.myPid())
    }

    fun onVpnServiceStarted(service: Service) {
        if (ProcessRole.current(service) != ProcessRole.VPN) return
        // Both methods use the same Runnable instance, so removeCallbacks finds exactly this
        // pending exit.
        main.removeCallbacks(exit)
    }

    fun onVpnServiceStopped(service: Service) {
        if (ProcessRole.current(service) != ProcessRole.VPN) return
        // Removing first stops repeated stops from queueing several exits; the delay restarts from
        // the latest stop.
        main.removeCallbacks(exit)
        main.postDelayed(exit, IDLE_EXIT_DELAY_MS)
    }
}
