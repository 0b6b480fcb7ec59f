/*
 * Tests recycling of the connected session when the device's network transport changes. Helpers
 * feed capability changes into the single registered network callback and advance the main looper
 * clock. They then wait until the status shows the next generation connected with the VPN
 * established. The tests pin down a two-second delay before a background transport change
 * recycles, and a minimum interval after a recycle. They also show that foreground mode, an
 * unchanged transport or a quick flap back leave the generation alone.
 */
package com.daltenor.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Looper
import com.daltenor.app.vpnproc.CoreHostRuntime
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class RecycleTest : AppTest() {
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * single() fails the test unless exactly one callback is registered.
     */
    private val callback get() = shadowOf(cm).networkCallbacks.single()
    /**
     * Reads the generation from the controller rather than from the last status event.
     */
    private val generation get() = CoreHostRuntime.obtain(app).controller.currentGeneration()

    private fun network(id: Int, transport: Int) {
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(id), caps)
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun awaitRecycle(from: Long) = idleUntil("recycled") {
        state() == "connected" && lastStatus()!!["generation"] == from + 1 && lastStatus()!!["vpn_established"] == true
    }

    @Test
    fun transportChangeInTheBackgroundRecyclesTheSession() {
        val (reply, _) = connectAndEstablish()
        val gen = (reply["generation"] as Number).toLong()
        val wifi = ShadowNetwork.newInstance(100)
        // Wi-Fi is registered as the starting network before a cellular change is reported.
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(TRANSPORT_WIFI) })
        callback.onAvailable(wifi)
        network(101, TRANSPORT_CELLULAR)
        // At 1,900 ms the generation is unchanged. The next 100 ms reaches 2,000 ms and triggers
        // the recycle.
        advance(1_900)
        assertEquals(gen, generation)
        advance(100)
        awaitRecycle(gen)
        val ready = events.last { it["type"] == "engine_ready" }["engine_ready"] as Map<*, *>
        assertEquals("recycle", ready["origin"])
        assertEquals(gen + 1, ready["generation"])
        assertTrue(RelayVpnService.isVpnRunning())
        assertTrue(SessionSnapshotStore.exists(app))
        // A change back whose check falls within the minimum interval after that recycle waits, then recycles.
        network(100, TRANSPORT_WIFI)
        // The 2,000 ms wait that was enough the first time does not recycle here. Three more
        // seconds let the held-off recycle run.
        advance(2_000)
        assertEquals(gen + 1, generation)
        advance(3_000)
        awaitRecycle(gen + 1)
    }

    @Test
    fun foregroundSameTransportAndFlapBackDoNotRecycle() {
        val (reply, _) = connectAndEstablish()
        val gen = (reply["generation"] as Number).toLong()
        val barrier = mapOf("epoch" to reply["epoch"], "generation" to gen)
        // While the UI is in the foreground, a Wi-Fi to cellular change does not recycle.
        call("ui.foreground", mapOf("foreground" to true))
        call("engine_ready.ack", barrier)
        network(1, TRANSPORT_WIFI)
        network(2, TRANSPORT_CELLULAR)
        advance(3_000)
        call("ui.foreground", mapOf("foreground" to false))
        // Back in the background, cellular then Wi-Fi then the same cellular network again within
        // a second counts as a flap back, so no recycle follows.
        call("engine_ready.ack", barrier)
        network(3, TRANSPORT_CELLULAR)
        network(4, TRANSPORT_WIFI)
        advance(1_000)
        network(3, TRANSPORT_CELLULAR)
        advance(3_000)
        call("engine_ready.ack", barrier)
        assertEquals(gen, generation)
        assertEquals("connected", state())
        // A change to a new Wi-Fi network then recycles after two seconds.
        network(5, TRANSPORT_WIFI)
        advance(2_000)
        awaitRecycle(gen)
    }
}
