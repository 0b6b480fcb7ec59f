package com.daltenor.app.vpnproc

import com.daltenor.app.ProcessFileLock

import java.io.File

import org.json.JSONObject

/**
 * Durable `{reason, at_ms, restore_blocked}` record of why the previous Core.Host stop happened,
 * so a later process can read it without any live IPC. Every access runs under a process file
 * lock on a sibling `.lock` file.
 *
 * `restore_blocked` stays set once recorded: a present but unreadable record, an earlier block,
 * or a `_snapshot_failed` reason all keep restore blocked.
 */
object LastStopFile {
    const val NAME = "core_host_last_stop.json"

    /** Deletes the record; succeeds only if the file is gone afterwards. */
    fun clear(file: File): Boolean = ProcessFileLock.withLock(lockFile(file)) {
        try {
            if (!file.exists()) return@withLock true
            // Re-checks existence, so a delete that reports success but leaves the file still
            // returns false.
            file.delete() && !file.exists()
        } catch (_: Exception) {
            false
        }
    }

    fun isRestoreBlocked(file: File): Boolean = ProcessFileLock.withLock(lockFile(file)) {
        // Same blocking rule as in writeLocked, so reading and writing agree on what counts as
        // blocked.
        val previous = readLocked(file)
        (file.isFile && previous == null) ||
            previous?.optBoolean("restore_blocked", false) == true ||
            previous?.optString("reason")?.contains("_snapshot_failed") == true
    }

    /** Returns null for an absent, unreadable or reason-less record. */
    fun read(file: File): JSONObject? = ProcessFileLock.withLock(lockFile(file)) { readLocked(file) }

    fun write(file: File, reason: String, atMs: Long): Boolean = ProcessFileLock.withLock(lockFile(file)) {
        writeLocked(file, reason, atMs)
    }

    /**
     * The lock is a separate file, so it stays the same file while the record is replaced by
     * rename.
     */
    private fun lockFile(file: File): File = File(file.parentFile, "${file.name}.lock")

    private fun readLocked(file: File): JSONObject? = try {
        if (!file.isFile) {
            null
        } else {
            val previous = JSONObject(file.readText())
            val reason = previous.optString("reason")
            if (reason.isEmpty()) {
                null
            } else {
                // Normalised copy with only the three known keys; a missing at_ms reads as 0.
                JSONObject()
                    .put("reason", reason)
                    .put("at_ms", previous.optLong("at_ms", 0L))
                    .put("restore_blocked", previous.optBoolean("restore_blocked", false))
            }
        }
    } catch (_: Exception) {
        // Unreadable content reads as null; callers treat an existing file with no record as blocked.
        null
    }

    private fun writeLocked(file: File, reason: String, atMs: Long): Boolean = try {
        file.parentFile?.mkdirs()
        // The lock is already held here, so this uses readLocked instead of read.
        val previous = readLocked(file)
        // An unreadable previous record, an earlier block or a snapshot failure keeps restore blocked.
        val blocked = (file.isFile && previous == null) ||
            previous?.optBoolean("restore_blocked", false) == true ||
            previous?.optString("reason")?.contains("_snapshot_failed") == true ||
            reason.contains("_snapshot_failed")
        val json = JSONObject()
            .put("reason", reason)
            .put("at_ms", atMs)
            .put("restore_blocked", blocked)
            .toString()
        // rename: read-side never observes a half-written file
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json)
        // If the rename fails, the record is written in place instead.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            file.writeText(json)
        }
        // Reads the record back, so true means all three fields are really on disk as intended.
        val written = readLocked(file)
        written?.optString("reason") == reason &&
            written.optLong("at_ms") == atMs &&
            written.optBoolean("restore_blocked", false) == blocked
    } catch (_: Exception) {
        // Any I/O or JSON failure reports false instead of throwing to the caller.
        false
    }
}
