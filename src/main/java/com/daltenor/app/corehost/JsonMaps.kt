package com.daltenor.app.corehost

import org.json.JSONArray
import org.json.JSONObject

/**
 * Conversion between org.json trees and plain maps and lists.
 */
internal object JsonMaps {

    /** Map/List tree → org.json value; other values pass through unchanged. */
    private fun fromValue(value: Any?): Any = when (value) {
        // JSONObject.put with a null value removes the key, so null maps to JSONObject.NULL to
        // keep the key present.
        null -> JSONObject.NULL
        is Map<*, *> -> fromMap(value)
        is List<*> -> JSONArray().also { array ->
            for (element in value) array.put(fromValue(element))
        }
        else -> value // String / Boolean / Number pass through
    }

    /** org.json value → plain value; JSONObject.NULL becomes null. */
    private fun toValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> toList(value)
        else -> value // String / Boolean / Number
    }

    /**
     * A null map gives an empty object rather than failing.
     */
    fun fromMap(map: Map<*, *>?): JSONObject {
        val json = JSONObject()
        if (map == null) return json
        for ((key, value) in map) {
            // Entries with non-String keys are dropped without error.
            if (key is String) json.put(key, fromValue(value))
        }
        return json
    }

    /** JSONObject → map, keeping the key order. */
    fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { toValue(json.opt(it)) }

    fun toList(array: JSONArray): List<Any?> =
        (0 until array.length()).map { toValue(array.opt(it)) }
}
