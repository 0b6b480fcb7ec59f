/*
 * Forwards every UI method call to CoreHostChannel and returns the reply unchanged. A connect
 * reply with code OK also triggers the VPN start for that reply's epoch and generation. startVpn
 * starts AppVpnService at once when consent is already held; otherwise it records the pair, tells
 * the host that consent is pending and opens the system dialog. onActivityResult reports the
 * outcome and starts the service only on RESULT_OK. The pending pair survives recreation through
 * the saved instance state, so a new instance still finds it.
 */
package com.daltenor.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import com.daltenor.app.corehost.CoreHostChannel
import com.daltenor.app.corehost.CoreHostProtocol

/**
 * The screen the notifications open. It holds the UI's core-host channel and, after an OK
 * connect, gets the user's VPN consent and starts the VPN service for the new generation.
 */
class MainActivity : Activity() {
    /**
     * Assigned only in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel: CoreHostChannel
        private set

    /** The epoch and generation whose start waits for the consent dialog. */
    private var awaitingConsent: Pair<Long, Long>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channel = CoreHostChannel(applicationContext)
        // Stored as a two-element array [epoch, generation], the mirror of onSaveInstanceState.
        savedInstanceState?.getLongArray(STATE_AWAITING_CONSENT)?.let { awaitingConsent = it[0] to it[1] }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        awaitingConsent?.let { outState.putLongArray(STATE_AWAITING_CONSENT, longArrayOf(it.first, it.second)) }
    }

    /** What the UI calls; a connect that succeeds goes on to the VPN start. */
    fun onMethodCall(method: String, arguments: Map<*, *>?, result: (Any?) -> Unit) {
        channel.call(method, arguments) { reply ->
            val map = reply as? Map<*, *>
            // Only a connect with code OK starts the VPN; other codes and methods pass straight
            // through.
            if (method == CoreHostProtocol.M_CONNECT && map?.get(CoreHostProtocol.KEY_CODE) == CoreHostProtocol.Code.OK.wire) {
                val epoch = (map[CoreHostProtocol.KEY_EPOCH] as Number).toLong()
                val generation = (map[CoreHostProtocol.KEY_GENERATION] as Number).toLong()
                // The reply callback may run on a channel or timer thread, so the start is moved
                // to the UI thread. It can run after result(reply) below.
                runOnUiThread { startVpn(epoch, generation) }
            }
            result(reply)
        }
    }

    private fun startVpn(epoch: Long, generation: Long) {
        // A null intent means consent is already held, so no dialog is needed.
        val consent = VpnService.prepare(this)
        if (consent == null) {
            startVpnService(epoch, generation)
            return
        }
        awaitingConsent = epoch to generation
        // The host's reply to the pending notice is ignored.
        channel.call(CoreHostProtocol.M_CONSENT_PENDING, fence(epoch, generation) + ("pending" to true)) {}
        startActivityForResult(consent, REQUEST_VPN_CONSENT)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_VPN_CONSENT) return super.onActivityResult(requestCode, resultCode, data)
        // A result with no pending pair is dropped. Clearing the pair before acting means a
        // repeated result cannot start the service twice.
        val (epoch, generation) = awaitingConsent ?: return
        awaitingConsent = null
        val granted = resultCode == RESULT_OK
        channel.call(CoreHostProtocol.M_CONSENT_RESULT, fence(epoch, generation) + ("granted" to granted)) {}
        // A refusal is only reported to the host; the service is not started.
        if (granted) startVpnService(epoch, generation)
    }

    private fun startVpnService(epoch: Long, generation: Long) {
        startService(
            Intent(this, AppVpnService::class.java)
                .setAction(RelayVpnService.ACTION_START)
                .putExtra(RelayVpnService.EXTRA_CORE_EPOCH, epoch)
                .putExtra(RelayVpnService.EXTRA_CORE_GENERATION, generation),
        )
    }

    /**
     * The epoch and generation fence that both consent messages carry.
     */
    private fun fence(epoch: Long, generation: Long) = mapOf("epoch" to epoch, "generation" to generation)

    private companion object {
        const val REQUEST_VPN_CONSENT = 1
        const val STATE_AWAITING_CONSENT = "awaiting_consent"
    }
}
