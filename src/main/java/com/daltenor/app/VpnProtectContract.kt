package com.daltenor.app

/**
 * Return-code convention for socket protection.
 */
object VpnProtectContract {
    /** Protect failed — the socket may leak OUTSIDE the tunnel. */
    const val FAILED = 0

    /** Socket is genuinely bypassing the tunnel. */
    const val PROTECTED = 1

    /**
     * No-op because no service instance was current, NOT because the
     * socket was protected. Legitimate only outside a live tunnel session.
     */
    const val NO_SERVICE = 2

    /** True iff this value leaves the fd genuinely bypassing the tunnel. The
     *  NO_SERVICE fail-open is usable only in a genuinely VPN-off session.
     */
    fun usable(
      code: Int,
      vpnSession: Boolean = VpnProtectContract.vpnSession
    ): Boolean =
      when (code) {
        PROTECTED -> true
        // During a declared session NO_SERVICE counts as a failure, because the socket may not
        // bypass the tunnel.
        NO_SERVICE -> !vpnSession
        else -> false
      }

    /** Whether a VPN session is currently declared. */
    @Volatile
    var vpnSession: Boolean = false
      /**
       * The vpnSession default on usable reads this field at each call, so declareVpnSession
       * affects later calls.
       */
      private set

    /** Whether the service has been marked ready. */
    @Volatile
    var serviceReady: Boolean = false
      private set

    fun declareVpnSession(vpnSession: Boolean) {
      VpnProtectContract.vpnSession = vpnSession
    }

    fun markServiceReady(serviceReady: Boolean) {
      VpnProtectContract.serviceReady = serviceReady
    }

    /** Resets both flags for tests. */
    internal fun resetForTest() {
      vpnSession = false
      serviceReady = false
    }

    /**
     * Coerce a raw code into a known value; anything unrecognised is treated as FAILED.
     */
    fun normalize(code: Int): Int =
      when (code) {
        // NO_SERVICE passes through unchanged, so callers still need usable(); for example,
        // normalize(7) returns FAILED.
        PROTECTED -> PROTECTED
        NO_SERVICE -> NO_SERVICE
        else -> FAILED
      }
}
