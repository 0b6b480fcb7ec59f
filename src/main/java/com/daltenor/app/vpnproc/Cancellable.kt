/*
 * The handle ControllerEnv.schedule returns, used to withdraw a task before it runs.
 */
package com.daltenor.app.vpnproc

/** A scheduled task that can still be withdrawn. */
fun interface Cancellable {
    fun cancel()
}
