/*
 * Stand-in for the OS's TUN: replaces VpnService.Builder under Robolectric, whose real
 * addAddress/addRoute/addDnsServer call a hidden platform method and whose establish() has no TUN
 * to make. establish() hands out the read end of a pipe, a real descriptor that the core
 * stand-in owns.
 */
package com.daltenor.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    /**
     * The address and prefix are ignored here, so a bad one passes, unlike Android, which throws
     * IllegalArgumentException.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val pipe = ParcelFileDescriptor.createPipe()
        peer?.close()
        peer = pipe[1]
        return pipe[0]
    }

    companion object {
        /** The other end of the last TUN handed out, kept open as the OS side of the tunnel. */
        @JvmStatic var peer: ParcelFileDescriptor? = null
    }
}
