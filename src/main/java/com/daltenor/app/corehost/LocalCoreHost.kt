/*
 * Serves core-host calls inside this process by handing each one, unchanged, to the process-wide
 * runtime's dispatcher.
 */
package com.daltenor.app.corehost

import android.content.Context
import com.daltenor.app.vpnproc.CoreHostRuntime
import org.json.JSONObject

/**
 * The core host in this process: every call goes straight to the runtime's dispatcher. The UI
 * that builds it shares the process, so it stays attached for the process's life; its
 * foreground state comes with `ui.foreground`.
 */
class LocalCoreHost(private val context: Context) : CoreHost {
    init {
        // Obtaining the runtime here builds it on first use, so the controller exists before any
        // call arrives.
        CoreHostRuntime.obtain(context).controller.onUiAttached(false)
    }

    override fun call(method: String, args: JSONObject, payload: ByteArray?, reply: (JSONObject) -> Unit) {
        CoreHostRuntime.obtain(context).dispatcher.dispatch(method, args, payload, reply)
    }
}
