/*
 * Robolectric tests for app helpers: core bootstrap and geo-file repair, core-host mode selection
 * and its persisted yield flag, manufacturer-specific background-settings screens, and
 * classification of the underlying network. Each test first resets static or shadow state, because
 * the helpers keep process-wide flags that would otherwise carry over between tests.
 */
package com.daltenor.app

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import android.provider.Settings
import com.daltenor.app.AppTest.Companion.setStatic
import com.daltenor.app.UnderlyingNetworkState.Facts
import com.daltenor.app.corehost.CoreHostHub
import com.daltenor.app.corehost.CoreHostMode
import com.daltenor.app.corehost.CoreHostModeManager
import com.daltenor.app.corehost.LocalCoreHost
import com.daltenor.stubs.ShadowRustCore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AppHelpersTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun coreInitCopiesVerifiesAndRepairsGeoFiles() {
        // Resets the core shadow and both bootstrap flags so that initialization runs in full
        // again.
        ShadowRustCore.reset()
        setStatic(CoreRuntimeBootstrap::class.java, "coreInitialized", false)
        setStatic(CoreRuntimeBootstrap::class.java, "isGeoDataReady", false)
        val asset = { name: String -> app.assets.open(name).use { it.readBytes() } }
        // rd.bin starts with the wrong contents and is expected to be replaced from its asset.
        val rd = File(app.filesDir, "rd.bin").apply { writeText("corrupt") }
        // rs.bin already matches its asset; its old mtime of 1000 shows it is left alone rather
        // than rewritten.
        val rs = File(app.filesDir, "rs.bin").apply { writeBytes(asset("rs.bin")); setLastModified(1_000) }
        // A leftover temporary file beside rd.bin, expected to be deleted during initialization.
        val stale = File(app.filesDir, "rd.bin.77.tmp").apply { writeText("x") }
        CoreRuntimeBootstrap.ensureCoreInitialized(app)
        assertTrue(CoreRuntimeBootstrap.isCoreInitialized())
        assertArrayEquals(asset("rd.bin"), rd.readBytes())
        assertEquals(1_000, rs.lastModified())
        assertFalse(stale.exists())
        assertTrue(File(app.filesDir, CoreRuntimeBootstrap.RUST_CRASH_DIR_NAME).isDirectory)
        // Changes one byte of an otherwise correct file, so only a content comparison can notice
        // it.
        rd.writeBytes(asset("rd.bin").also { it[0] = (it[0] + 1).toByte() })
        // Clears the ready flag so that prepareGeoFiles checks the altered file.
        setStatic(CoreRuntimeBootstrap::class.java, "isGeoDataReady", false)
        CoreRuntimeBootstrap.prepareGeoFiles(app)
        assertArrayEquals(asset("rd.bin"), rd.readBytes())
    }

    @Test
    fun coreHostModeIsSingleAndPersistsYield() {
        // Clears the manager's initialized flag and the hub's cached host so that both start
        // uninitialized.
        setStatic(CoreHostModeManager::class.java, "initialized", false)
        setStatic(CoreHostHub::class.java, "host", null)
        val store = File(app.filesDir, "core_host_mode.json")
        assertNull(CoreHostModeManager.describe())
        CoreHostModeManager.setUiYieldEnabled(false)
        // A yield change made before initialize writes no store file.
        assertFalse(store.exists())
        assertEquals(CoreHostMode.SINGLE, CoreHostModeManager.initialize(app))
        // In single mode the hub hands out an in-process host.
        assertTrue(CoreHostHub.host(app) is LocalCoreHost)
        CoreHostModeManager.setUiYieldEnabled(false)
        assertFalse(JSONObject(store.readText()).getBoolean("ui_yield_enabled"))
        CoreHostModeManager.setUiYieldEnabled(true)
        assertTrue(JSONObject(store.readText()).getBoolean("ui_yield_enabled"))
        val described = CoreHostModeManager.describe()!!
        assertEquals("single", described.getString("effective"))
        assertFalse(described.getBoolean("ui_yield_enabled"))
        assertFalse(CoreHostModeManager.uiYieldEnabled())
    }

    @Test
    fun oemBackgroundSettingsPickTheScreenTheFallbackOrNothing() {
        // Registers an activity so the package manager can resolve an explicit intent to it.
        fun resolvable(pkg: String, activity: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent().setComponent(ComponentName(pkg, activity)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = activity } },
        )
        val vivo = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        // Both candidate screens resolve; the test expects the one in the first ComponentName to
        // be started.
        resolvable("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
        resolvable(vivo.packageName, vivo.className)
        // The leading space and the capitals check that manufacturer matching ignores case and
        // surrounding whitespace.
        ShadowBuild.setManufacturer(" VIVO")
        assertTrue(OemBackgroundSettings.isAvailable(app))
        assertTrue(OemBackgroundSettings.open(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(vivo, started.component)
        // The intent is started from an application context, so it needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // A manufacturer with no known screen: isAvailable is false, but open falls back to the
        // app's details page.
        ShadowBuild.setManufacturer("samsung")
        assertFalse(OemBackgroundSettings.isAvailable(app))
        assertTrue(OemBackgroundSettings.open(app))
        val fallback = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.action)
        assertEquals("package:com.daltenor.app", fallback.dataString)

        // A manufacturer with neither a screen nor a fallback: open returns false and starts
        // nothing.
        ShadowBuild.setManufacturer("Google")
        assertFalse(OemBackgroundSettings.isAvailable(app))
        assertFalse(OemBackgroundSettings.open(app))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun underlyingNetworkStateClassifiesNonVpnNetworks() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Starts from an empty network list so that only the networks added below count.
        cm.clearAllNetworks()
        fun add(id: Int, transport: Int, vararg caps: Int) {
            val network = ShadowNetwork.newInstance(id)
            cm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true))
            cm.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { c ->
                shadowOf(c).addTransportType(transport)
                caps.forEach { shadowOf(c).addCapability(it) }
            })
        }
        // A VPN network is left out even though it has internet and is not suspended.
        add(10, TRANSPORT_VPN, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_SUSPENDED)
        // Wi-Fi without NOT_SUSPENDED does not make the state online, so the result is NO_NETWORK.
        add(11, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET)
        assertEquals(UnderlyingNetworkState.NO_NETWORK, UnderlyingNetworkState.query(app)["state"])
        add(12, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_SUSPENDED)
        val online = UnderlyingNetworkState.query(app)
        assertEquals(UnderlyingNetworkState.ONLINE, online["state"])
        // networks counts the two non-VPN networks, 11 and 12.
        assertEquals(2, online["networks"])
        // A blocked active network wins over an online network.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.BLOCKED, 1, 0, true, false))
        assertEquals(UnderlyingNetworkState.BLOCKED, UnderlyingNetworkState.query(app)["state"])

        val wifi = Facts(vpn = false, internet = true)
        // With no facts, the blocked flag decides: false gives UNKNOWN and true gives BLOCKED.
        assertEquals(UnderlyingNetworkState.UNKNOWN, UnderlyingNetworkState.classify(null, false))
        assertEquals(UnderlyingNetworkState.BLOCKED, UnderlyingNetworkState.classify(null, true))
        assertEquals(UnderlyingNetworkState.NO_NETWORK, UnderlyingNetworkState.classify(listOf(wifi.copy(internet = false)), null))
        // A list with only unreadable entries gives null, an empty list stays empty, and
        // unreadable entries are dropped from mixed lists.
        assertNull(UnderlyingNetworkState.readable(listOf(null, null)))
        assertEquals(emptyList<Facts>(), UnderlyingNetworkState.readable(emptyList()))
        assertEquals(listOf(wifi), UnderlyingNetworkState.readable(listOf(null, wifi)))
        // A false second value wins, a null second value keeps the first, and two nulls give null.
        assertEquals(false, UnderlyingNetworkState.combineBlocked(true, false))
        assertEquals(true, UnderlyingNetworkState.combineBlocked(true, null))
        assertNull(UnderlyingNetworkState.combineBlocked(null, null))
    }
}
