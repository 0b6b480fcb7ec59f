/*
 * Lets the controller shut down the VPN service and establish or detach its TUN data plane.
 */
package com.daltenor.app.vpnproc

/** The VPN service side of a session: the TUN data plane the controller drives. */
interface DataPlaneHost {
    fun shutdownService(unexpected: Boolean)
    fun detachDataPlane(): Boolean
    fun establishDataPlane(epoch: Long, generation: Long)
}
