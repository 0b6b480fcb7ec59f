/*
 * Holds the process-wide core host, built lazily on the first host call from the installed factory
 * with the application context and cached after that, plus the listener that hosts publish events
 * to.
 */
package com.daltenor.app.corehost

import android.content.Context
import org.json.JSONObject

/**
 * The process's core host, built by the factory that [CoreHostModeManager] installs, and the
 * listener that the host's events reach.
 */
object CoreHostHub {
    @Volatile
    private var factory: ((Context) -> CoreHost)? = null
    @Volatile
    private var host: CoreHost? = null

    /** Set by the UI to receive host events. */
    @Volatile
    var eventListener: ((JSONObject) -> Unit)? = null

    fun installFactory(factory: (Context) -> CoreHost) {
        // A new factory does not affect a host that has already been built.
        this.factory = factory
    }

    /**
     * Synchronized so concurrent first calls build only one host; throws IllegalStateException
     * when no factory is installed.
     */
    @Synchronized
    fun host(context: Context): CoreHost =
        host ?: checkNotNull(factory) { "core host mode is not initialized" }
            .invoke(context.applicationContext)
            .also { host = it }

    fun publish(event: JSONObject) {
        // With no listener set, the event is dropped.
        eventListener?.invoke(event)
    }
}
