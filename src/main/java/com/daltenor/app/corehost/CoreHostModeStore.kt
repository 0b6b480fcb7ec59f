package com.daltenor.app.corehost

import java.io.File

import org.json.JSONObject

/**
 * The persisted core-host setting: whether UI yield is enabled.
 *
 * The build mode itself is not stored.
 */
class CoreHostModeStore(private val file: File) {

    var uiYieldEnabled: Boolean = true

    @Synchronized
    fun load(): CoreHostModeStore {
        // A missing file, unreadable JSON or a missing key all leave yield enabled.
        var enabled = true
        try {
            if (file.isFile) {
                val json = JSONObject(file.readText())
                enabled = json.optBoolean("ui_yield_enabled", true)
            }
        } catch (e: Exception) {
            // Corrupted preference: keep the default (yield enabled).
        }
        uiYieldEnabled = enabled
        return this
    }

    @Synchronized
    fun save() {
        try {
            file.parentFile?.mkdirs()
            // Writes a sibling temp file and renames it over the target; if the rename fails, the
            // temp is removed and the file is written directly instead.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(JSONObject().put("v", 2).put("ui_yield_enabled", uiYieldEnabled).toString())
            if (!tmp.renameTo(file)) {
                tmp.delete()
                file.writeText(JSONObject().put("v", 2).put("ui_yield_enabled", uiYieldEnabled).toString())
            }
        } catch (e: Exception) {
            // Best-effort persistence; the in-memory value stays authoritative.
        }
    }
}
