package com.daltenor.app.corehost

/**
 * Methods that split mode passes through to the core host.
 */
object CoreHostPassthrough {

    /** Methods forwarded to the core host. */
    val METHODS = setOf(
        // Bundle control.
        "bundle.status",
        "bundle.capability",
        "bundle.load_many",
        "bundle.activate",
        "bundle.set_kill_switch",
        "bundle.clear_kill_switch",
        "bundle.clear_remote_kill_switch",
        "bundle.set_client_identity",
        "bundle.set_session_key",
        "bundle.release_latch",
        "engine_ready.ack",
        // Flow and capability queries.
        "query.recent_flows",
        "query.pending_flows",
        "command.acknowledge_uploaded_flows",
        "query.capabilities",
        "debug.trigger",
    )

    /** Methods that may only reach a core host that is already present. */
    val IF_PRESENT = setOf(
        "bundle.status",
        "bundle.capability",
        "bundle.load_many",
        "bundle.activate",
        "bundle.set_kill_switch",
        "bundle.clear_kill_switch",
        "bundle.set_client_identity",
        "bundle.set_session_key",
        "bundle.release_latch",
        "engine_ready.ack",
        "query.recent_flows",
        "query.pending_flows",
        "command.acknowledge_uploaded_flows",
        "query.capabilities",
    )

    /** Methods in [IF_PRESENT] may spawn the host only when it is already present. */
    fun maySpawn(method: String, hostPresent: Boolean): Boolean =
        hostPresent || method !in IF_PRESENT
}
