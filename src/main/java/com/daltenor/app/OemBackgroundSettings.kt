/*
 * Opens a manufacturer-specific settings screen for the running device, chosen from a fixed table
 * keyed by the normalized Build.MANUFACTURER. resolve walks that manufacturer's candidates in
 * order and returns the first explicit component intent that the package manager can match.
 * isAvailable only reports whether such an intent exists, while open tries to launch it through
 * start. When nothing resolves or the launch throws, open falls back to the app's own details
 * screen in system settings, but only for manufacturers that appear in the table. Every call reads
 * Build and the package manager afresh, so nothing is cached between calls.
 */
package com.daltenor.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

object OemBackgroundSettings {
    /**
     * Names one explicit activity as a package plus a fully qualified class name; both go straight
     * into a ComponentName.
     */
    data class Candidate(
        val packageName: String,
        val activity: String,
    )

    /**
     * Keys must be lowercase with no surrounding spaces, since they are matched against the
     * trimmed, lowercased manufacturer string. Order within each list is the lookup order, so the
     * first entry that resolves wins and later ones are never tried. Several keys share identical
     * entries, and one package can appear with more than one activity.
     */
    private val candidatesByManufacturer = mapOf(
        "xiaomi" to listOf(
            Candidate(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        ),
        "redmi" to listOf(
            Candidate(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        ),
        "poco" to listOf(
            Candidate(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        ),
        "vivo" to listOf(
            Candidate(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
            ),
            Candidate(
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            ),
            Candidate(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
            ),
        ),
        "oppo" to listOf(
            Candidate(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            ),
            Candidate(
                "com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity",
            ),
            Candidate(
                "com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity",
            ),
        ),
        "realme" to listOf(
            Candidate(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            ),
            Candidate(
                "com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity",
            ),
        ),
        "oneplus" to listOf(
            Candidate(
                "com.oneplus.security",
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
            ),
        ),
        "huawei" to listOf(
            Candidate(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            ),
            Candidate(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity",
            ),
        ),
        "honor" to listOf(
            Candidate(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity",
            ),
            Candidate(
                "com.hihonor.systemmanager",
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            ),
        ),
        "samsung" to listOf(
            Candidate(
                "com.samsung.android.lool",
                "com.samsung.android.sm.ui.battery.BatteryActivity",
            ),
            Candidate(
                "com.samsung.android.lool",
                "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity",
            ),
            Candidate(
                "com.samsung.android.lool",
                "com.samsung.android.sm.battery.ui.BatteryActivity",
            ),
        ),
        "asus" to listOf(
            Candidate(
                "com.asus.mobilemanager",
                "com.asus.mobilemanager.powersaver.PowerSaverSettings",
            ),
            Candidate(
                "com.asus.mobilemanager",
                "com.asus.mobilemanager.autostart.AutoStartActivity",
            ),
        ),
        "letv" to listOf(
            Candidate(
                "com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity",
            ),
        ),
        "nokia" to listOf(
            Candidate(
                "com.evenwell.powersaving.g3",
                "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity",
            ),
        ),
    )

    /**
     * Recomputed on every read, so " Foo " becomes "foo". A null MANUFACTURER matches no key in
     * the table, so resolve returns null and open returns false.
     */
    private val manufacturer: String
        get() = Build.MANUFACTURER.orEmpty().trim().lowercase()

    /**
     * Returns null both for an unknown manufacturer and when no candidate resolves, so callers
     * can't tell those cases apart; open rechecks the table to separate them.
     */
    private fun resolve(context: Context): Intent? {
        val candidates = candidatesByManufacturer[manufacturer] ?: return null
        val packageManager = context.packageManager
        for (candidate in candidates) {
            // An explicit component means the query can only return that one activity, so an empty
            // result means it is not present on this device.
            val intent =
                Intent().apply { component = ComponentName(candidate.packageName, candidate.activity) }
            val available =
                try {
                    packageManager
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        .isNotEmpty()
                } catch (_: Exception) {
                    // Any exception from the query counts as unavailable and moves on to the next
                    // candidate rather than aborting the walk.
                    false
                }
            if (available) return intent
        }
        return null
    }

    /**
     * Returns false instead of throwing when the launch fails, for example with
     * ActivityNotFoundException or SecurityException, so open can fall through to its fallback.
     */
    private fun start(context: Context, intent: Intent): Boolean {
        return try {
            // A non-Activity context, such as an application or service context, needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity, while an Activity keeps the launch in
            // its own task. The flag is added to the caller's intent object itself.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only checks resolution; a true result doesn't promise that open will succeed, since the
     * launch itself can still throw.
     */
    fun isAvailable(context: Context): Boolean = resolve(context) != null

    /**
     * Tries the manufacturer screen first, then the app-details fallback. Returns true only when
     * some startActivity call returned without throwing.
     */
    fun open(context: Context): Boolean {
        resolve(context)?.let { if (start(context, it)) return true }
        // Devices whose manufacturer isn't in the table get no fallback at all and return false,
        // even though the app-details screen exists on them.
        if (manufacturer !in candidatesByManufacturer) return false
        val fallback =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The package: URI targets this app's own entry, taken from the context's package
                // name.
                data = Uri.parse("package:${context.packageName}")
            }
        return start(context, fallback)
    }
}
