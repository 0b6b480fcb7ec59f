/*
 * Stand-in for the OS's fd plumbing: Robolectric's ParcelFileDescriptor has no detachFd(), and the
 * real one calls a method the JVM's FileDescriptor lacks. Hands out the raw fd instead.
 */
package com.daltenor.stubs

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowDetachablePfd : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int = getFd()
}
