/*
 * The single entry point for any core host: a method name, JSON arguments and an optional byte
 * payload go in, and the JSON reply comes back through the callback.
 */
package com.daltenor.app.corehost

import org.json.JSONObject

/** One core host, in process or remote: takes a method call and answers it exactly once. */
interface CoreHost {
    fun call(method: String, args: JSONObject, payload: ByteArray?, reply: (JSONObject) -> Unit)
}
