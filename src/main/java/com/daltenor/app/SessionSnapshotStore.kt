/*
 * Persists one SessionSnapshot as JSON in the files directory. Every public operation is
 * synchronized on the object, so load, save, clear and markUserStopped never interleave within the
 * process. load turns a missing, unreadable or config-less file into null. clear and
 * markUserStopped report ABSENT, APPLIED or FAILED, so callers can tell a missing record from a
 * failed change. markUserStopped rewrites the stored record with only the flag changed.
 */
package com.daltenor.app

import android.content.Context
import com.daltenor.app.vpnproc.SessionDescriptor
import com.daltenor.app.vpnproc.SessionSnapshot
import com.daltenor.app.vpnproc.SnapshotMutationResult
import java.io.File
import org.json.JSONObject

/**
 * The saved session a headless restore and a recycle start from: one JSON file, replaced by
 * writing a sibling temp file and renaming it over the record.
 */
object SessionSnapshotStore {
    private const val NAME = "vpn_session_snapshot.json"

    private fun file(context: Context) = File(context.filesDir, NAME)

    /** The saved session, or null when there is none or it cannot be read. */
    @Synchronized
    fun load(context: Context): SessionSnapshot? = try {
        val file = file(context)
        if (!file.isFile) null else decode(JSONObject(file.readText()))
    } catch (_: Exception) {
        null
    }

    @Synchronized
    fun save(context: Context, snapshot: SessionSnapshot): Boolean = write(file(context), encode(snapshot))

    @Synchronized
    fun clear(context: Context): SnapshotMutationResult {
        val file = file(context)
        if (!file.exists()) return SnapshotMutationResult.ABSENT
        // APPLIED only when the delete succeeded and the file is really gone.
        return if (file.delete() && !file.exists()) SnapshotMutationResult.APPLIED else SnapshotMutationResult.FAILED
    }

    @Synchronized
    fun exists(context: Context): Boolean = file(context).isFile

    @Synchronized
    fun markUserStopped(context: Context, userStopped: Boolean): SnapshotMutationResult {
        // A file that exists but cannot be loaded gives FAILED, not ABSENT. The nested
        // synchronized calls re-enter the same monitor.
        val snapshot = load(context) ?: return if (exists(context)) SnapshotMutationResult.FAILED else SnapshotMutationResult.ABSENT
        // An unchanged flag counts as applied without rewriting the file.
        if (snapshot.userStopped == userStopped) return SnapshotMutationResult.APPLIED
        return if (write(file(context), encode(snapshot.copy(userStopped = userStopped)))) {
            SnapshotMutationResult.APPLIED
        } else {
            SnapshotMutationResult.FAILED
        }
    }

    /**
     * Missing optional fields are written as JSON null, which decode's isNull checks turn back
     * into null.
     */
    private fun encode(snapshot: SessionSnapshot): JSONObject = JSONObject()
        .put("config", snapshot.configJson)
        .put("hydra_config", snapshot.hydraConfigJson ?: JSONObject.NULL)
        .put("server_ip", snapshot.serverIp ?: JSONObject.NULL)
        .put("saved_at_ms", snapshot.savedAtMs)
        .put("descriptor", snapshot.descriptor?.toJson() ?: JSONObject.NULL)
        .put("user_stopped", snapshot.userStopped)

    private fun decode(json: JSONObject): SessionSnapshot? {
        // An empty or missing config makes the whole record count as absent.
        val config = json.optString("config").takeIf { it.isNotEmpty() } ?: return null
        val savedAtMs = json.optLong("saved_at_ms", 0L)
        return SessionSnapshot(
            configJson = config,
            hydraConfigJson = if (json.isNull("hydra_config")) null else json.optString("hydra_config"),
            serverIp = if (json.isNull("server_ip")) null else json.optString("server_ip"),
            savedAtMs = savedAtMs,
            descriptor = SessionDescriptor.fromJson(json.optJSONObject("descriptor"), savedAtMs),
            userStopped = json.optBoolean("user_stopped", false),
        )
    }

    private fun write(file: File, json: JSONObject): Boolean = try {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.toString())
        // When the rename fails, the temp file is removed and the record is written in place; an
        // exception there returns false.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            file.writeText(json.toString())
        }
        true
    } catch (_: Exception) {
        false
    }
}
