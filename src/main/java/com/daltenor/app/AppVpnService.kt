/*
 * Connects RelayVpnService's underlying-network callback to a NetworkRecycler built on the core
 * host runtime's controller, which posts its work to the main looper.
 */
package com.daltenor.app

import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.daltenor.app.vpnproc.CoreHostRuntime
import com.daltenor.app.vpnproc.NetworkRecycler

/** The app's VPN service: recycles the session when the underlying network changes transport. */
class AppVpnService : RelayVpnService() {
    /**
     * Lazy, so the runtime and recycler are obtained on the first network report, when the service
     * already has a context.
     */
    private val recycler by lazy {
        NetworkRecycler(CoreHostRuntime.obtain(this).controller, Handler(Looper.getMainLooper()))
    }

    override fun onUnderlyingNetwork(network: Network?, capabilities: NetworkCapabilities?) {
        recycler.onNetwork(network, capabilities)
    }
}
