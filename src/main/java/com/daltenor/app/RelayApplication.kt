/*
 * Runs in every process of the app. It first fixes the core-host mode, which installs the factory
 * that CoreHostHub builds its host from, then branches on the process role. The VPN process runs
 * its startup; any other process marks the UI ready and, off the main thread, checks for a
 * sentinel left by a VPN process that is no longer alive.
 */
package com.daltenor.app

import android.app.Application
import com.daltenor.app.corehost.CoreHostModeManager
import com.daltenor.app.corehost.RemoteCoreHost

/** The app: fixes the core-host mode, then readies this process for its role. */
class RelayApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must come first: CoreHostHub.host throws until a factory is installed.
        CoreHostModeManager.initialize(this)
        if (ProcessRole.current(this) == ProcessRole.VPN) {
            VpnProcessStartup.startVpnApplication(this)
        } else {
            VpnProcessStartup.markUiApplicationReady()
            VpnProcessStartup.submitIo {
                NativeSignalWatchdog.checkVpnSentinelFromUi(this) { RemoteCoreHost.isVpnProcessAlive(this) }
            }
        }
    }
}
