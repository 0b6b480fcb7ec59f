/*
 * Drives a full connect through the shared harness. It checks that the reported status, the
 * running VPN service, the saved session and the core controller all agree on one generation. It
 * also checks that resending the same request id returns the first reply unchanged.
 */
package com.daltenor.app

import com.daltenor.app.vpnproc.CoreHostRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectTest : AppTest() {
    @Test
    fun connectEstablishesTheTunnelAndSavesTheSession() {
        val (reply, _) = connectAndEstablish()
        val status = lastStatus()!!
        assertEquals(true, status["vpn_established"])
        assertEquals(reply["generation"], status["generation"])
        assertTrue(RelayVpnService.isVpnRunning())
        assertEquals("127.0.0.1", SessionSnapshotStore.load(app)!!.serverIp)
        // A repeated request id replays the first reply instead of starting again.
        assertEquals(reply.toString(), callMap("connect", connectArgs()).toString())
        assertEquals(reply["generation"], CoreHostRuntime.obtain(app).controller.currentGeneration())
    }
}
