/*
 * Stand-in for the OS's fd plumbing: Robolectric's ParcelFileDescriptor has no detachFd(), and the
 * real one calls a method the JVM's FileDescriptor lacks. Hands out the raw fd instead; the
 * descriptor object then no longer owns it, as after a real detach.
 */
package com.daltenor.stubs

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

@Implements(ParcelFileDescriptor::class)
class ShadowDetachablePfd : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var detachable: ParcelFileDescriptor

    @Implementation
    fun detachFd(): Int {
        // Unlike Android's detachFd, this neither throws on an already closed descriptor nor marks
        // it closed.
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField(detachable, "mGuard"), "close")
        return getFd()
    }
}
