/*
 * Keeps JSON results by request id, up to capacity entries. It stores and returns copies made
 * through a string round trip, so callers never share the stored object. All methods lock the same
 * instance.
 */
package com.daltenor.app.vpnproc

import org.json.JSONObject

class RequestResultCache(
    private val capacity: Int = 16,
) {
    /**
     * The map keeps insertion order (accessOrder false), so a put that takes size past capacity
     * evicts the id inserted first. Reads, and overwrites of an existing id, do not move that id.
     */
    private val entries = object : LinkedHashMap<String, JSONObject>(capacity, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>?): Boolean {
            return size > this@RequestResultCache.capacity
        }
    }

    @Synchronized
    fun get(requestId: String?): JSONObject? {
        if (requestId == null) return null
        return entries[requestId]?.let { JSONObject(it.toString()) }
    }

    @Synchronized
    fun put(requestId: String?, result: JSONObject) {
        if (requestId.isNullOrEmpty()) return
        entries[requestId] = JSONObject(result.toString())
    }

    @Synchronized
    fun size(): Int = entries.size
}
