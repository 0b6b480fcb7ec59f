/*
 * A single-method callback; the runtime points it at CoreHostHub.publish.
 */
package com.daltenor.app.vpnproc

import org.json.JSONObject

/** Receives the host's events (status, bundle_status, engine_ready). */
fun interface HostEventSink {
    fun publish(event: JSONObject)
}
