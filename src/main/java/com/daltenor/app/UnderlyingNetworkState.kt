package com.daltenor.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

/**
 * Classifies the *underlying* (non-VPN) networks from [ConnectivityManager], using device facts
 * only, never a tunnel probe.
 *
 * [ONLINE] means some network is "not VPN / INTERNET / not suspended".
 *
 * [BLOCKED] comes from the legacy active [NetworkInfo] state when it is readable, and otherwise
 * from the `onBlockedStatusChanged` callback (API 29+) kept by [BlockedStatusWatcher] below.
 */
object UnderlyingNetworkState {
    // Values of the "state" key. "blocked" itself is reported as a tri-state: true, false, or
    // null when it cannot be observed.
    const val ONLINE = "online"
    const val NO_NETWORK = "no_network"
    const val BLOCKED = "blocked"
    const val UNKNOWN = "unknown"

    data class Facts(
        val vpn: Boolean,
        val internet: Boolean,
        val suspended: Boolean = false,
    )

    // Returns null when the network has no readable capabilities.
    private fun facts(cm: ConnectivityManager, network: Network): Facts? {
        val caps = cm.getNetworkCapabilities(network) ?: return null
        return Facts(
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            // API 28+ only; below it a network never reads as suspended.
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P &&
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED),
        )
    }

    private fun networkInfoBlocked(cm: ConnectivityManager): Boolean? = try {
        // Deprecated API; null when there is no active network or it cannot be read.
        @Suppress("DEPRECATION")
        cm.activeNetworkInfo?.let { it.detailedState == NetworkInfo.DetailedState.BLOCKED }
    } catch (_: Exception) {
        null
    }

    /**
     * On API 29+ registers one default-network [ConnectivityManager.NetworkCallback] per process,
     * lazily on the first [blocked] call, and keeps the last `onBlockedStatusChanged` value
     * (null until the first callback arrives, and again after the network is lost).
     */
    object BlockedStatusWatcher {
        @Volatile private var registered = false
        @Volatile private var lastBlocked: Boolean? = null

        fun blocked(cm: ConnectivityManager): Boolean? {
            // Below API 29 nothing is registered, and blocked then comes only from NetworkInfo.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
            // Double-checked under the lock; @Volatile makes the unlocked read see a registration
            // done on another thread.
            if (!registered) {
                synchronized(this) {
                    if (!registered) {
                        try {
                            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                                override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                                    lastBlocked = blocked
                                }

                                override fun onLost(network: Network) {
                                    // Never keep reporting a reading from a network that is gone.
                                    lastBlocked = null
                                }
                            })
                            registered = true
                        } catch (e: Exception) {
                            NativeDebugLogBridge.w("JalviRix", "blocked-status callback failed: ${e.message}", e)
                            // Marked registered even on failure, so registration is tried once per
                            // process; later calls then keep returning null instead of retrying.
                            registered = true
                        }
                    }
                }
            }
            // Callbacks arrive asynchronously, so this can still be null right after registration
            // until the first one runs.
            return lastBlocked
        }
    }

    // The NetworkInfo reading wins when known; otherwise the callback reading is used.
    fun combineBlocked(callbackBlocked: Boolean?, infoBlocked: Boolean?): Boolean? =
        if (infoBlocked == null) {
            callbackBlocked
        } else {
            infoBlocked
        }

    /**
     * Blocked false and null both fall through, so an unobservable block never hides the network
     * reading.
     */
    fun classify(networks: List<Facts>?, blocked: Boolean?): String = when {
        // An observed block wins over everything else.
        blocked == true -> BLOCKED
        networks == null -> UNKNOWN
        networks.any { !it.vpn && it.internet && !it.suspended } -> ONLINE
        else -> NO_NETWORK
    }

    /**
     * Examples: [] gives [] (NO_NETWORK); [null, null] gives null (UNKNOWN); [null, a] gives [a].
     */
    fun readable(networks: List<Facts?>): List<Facts>? =
        networks.filterNotNull().takeIf {
            // A non-empty list with no readable entries means unknown, not empty.
            it.isNotEmpty() || networks.isEmpty()
        }

    fun query(context: Context): Map<String, Any?> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return mapOf("state" to UNKNOWN, "sdk" to Build.VERSION.SDK_INT)
        val networks = try {
            // Every network is considered, not only the default one, which may be the VPN.
            readable(cm.allNetworks.map { facts(cm, it) })
        } catch (e: Exception) {
            // Could not read network state: UNKNOWN is the honest answer.
            NativeDebugLogBridge.w("JalviRix", "underlying network list failed: ${e.message}", e)
            null
        }
        // NetworkInfo is read fresh on each call, while the callback value is the last one kept,
        // used only when NetworkInfo gives null.
        val blocked = combineBlocked(BlockedStatusWatcher.blocked(cm), networkInfoBlocked(cm))
        return mapOf(
            "state" to classify(networks, blocked),
            "blocked" to blocked,
            // How many non-VPN networks with internet were seen.
            "networks" to networks?.count { !it.vpn && it.internet },
            // The API level that answered travels with the result.
            "sdk" to Build.VERSION.SDK_INT,
        )
    }
}
