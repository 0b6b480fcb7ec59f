/*
 * Merges updates into a JSON sentinel file under a caller-supplied lock, then republishes it by
 * writing a temporary sibling and renaming that over the original. applyDart merges arbitrary
 * runtime_context keys, and applyNative can replace memory_distribution. Both return false when
 * the file is unreadable or the sampling gate rejects the time, and return true only after
 * publishing. The rename function is injectable, with File.renameTo as the default.
 */
package com.daltenor.app

import java.io.File
import org.json.JSONObject

object SentinelFileUpdates {
    private fun publish(
        file: File,
        sentinel: JSONObject,
        rename: (File, File) -> Boolean,
    ) {
        // The temporary file sits in the same directory, so the rename never crosses into another
        // directory; a leftover .tmp from an earlier failed attempt is overwritten.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(sentinel.toString())
        if (!rename(temporary, file)) {
            temporary.delete()
            // error throws IllegalStateException, so a failed rename propagates out of applyDart
            // or applyNative instead of returning false.
            error("Unable to publish sentinel atomically")
        }
    }

    fun applyDart(
        file: File,
        lock: Any,
        gate: SentinelSamplingGate,
        nowMs: Long,
        update: JSONObject,
        updatedAtMs: Long,
        rename: (File, File) -> Boolean = { temporary, destination ->
            temporary.renameTo(destination)
        },
    ): Boolean {
        synchronized(lock) {
            // Read under the lock, so no other update's changes are overwritten. A missing or
            // non-object file returns false without touching the gate.
            val sentinel = read(file) ?: return false
            // isFile is checked again because the file may have been removed after the read.
            if (!gate.accepts(nowMs) || !file.isFile) return false
            // A missing or non-object runtime_context starts out empty, so any other value stored
            // under that key is replaced.
            val context = sentinel.optJSONObject("runtime_context") ?: JSONObject()
            val keys = update.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // The two timestamp keys are skipped so that updatedAtMs always wins. For example,
                // update {"a":1,"updated_at_ms":5} with updatedAtMs 9 writes a=1 and sets both
                // timestamps to 9.
                if (key == "updated_at_ms" || key == "dart_updated_at_ms") continue
                context.put(key, update.opt(key))
            }
            context.put("updated_at_ms", updatedAtMs)
            context.put("dart_updated_at_ms", updatedAtMs)
            sentinel.put("runtime_context", context)
            publish(file, sentinel, rename)
        }
        return true
    }

    fun applyNative(
        file: File,
        lock: Any,
        gate: SentinelSamplingGate,
        nowMs: Long,
        memoryDistribution: JSONObject?,
        updatedAtMs: Long,
        rename: (File, File) -> Boolean = { temporary, destination ->
            temporary.renameTo(destination)
        },
    ): Boolean {
        synchronized(lock) {
            val sentinel = read(file) ?: return false
            if (!gate.accepts(nowMs) || !file.isFile) return false
            // A null memoryDistribution leaves any existing value in place rather than clearing
            // it.
            if (memoryDistribution != null) {
                sentinel.put("memory_distribution", memoryDistribution)
            }
            val context = sentinel.optJSONObject("runtime_context") ?: JSONObject()
            // Only updated_at_ms is refreshed here; dart_updated_at_ms keeps whatever applyDart
            // last wrote.
            context.put("updated_at_ms", updatedAtMs)
            sentinel.put("runtime_context", context)
            publish(file, sentinel, rename)
        }
        return true
    }

    /**
     * Gives null if the file can't be read, if its trimmed text doesn't start with "{", or if
     * parsing throws.
     */
    fun read(file: File): JSONObject? = try {
        file.readText().trim().takeIf { it.startsWith("{") }?.let(::JSONObject)
    } catch (_: Exception) {
        null
    }
}
