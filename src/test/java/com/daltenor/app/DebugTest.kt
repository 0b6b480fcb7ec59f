/*
 * Checks debug log capture through channel calls. Lines logged via NativeDebugLogBridge are kept
 * only while capture is on and not yet expired. debug.tail returns them oldest first, and a limit
 * keeps only the newest. debug.clear empties the buffer. debug.trigger gives UNSUPPORTED with a
 * distinct message for a known and an unknown kind.
 */
package com.daltenor.app

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class DebugTest : AppTest() {
    /**
     * Keeps only this test's own lines, stripped down to their message, so other tags in the
     * shared buffer don't affect the comparisons. With no limit, an empty argument map is sent.
     */
    @Suppress("UNCHECKED_CAST")
    private fun tail(limit: Int? = null) = (callMap("debug.tail", limit?.let { mapOf("limit" to it) } ?: emptyMap())["lines"] as List<String>)
        .filter { "/DebugTest: " in it }.map { it.substringAfter("/DebugTest: ") }

    private fun set(enabled: Boolean, expiresInMs: Long) =
        assertEquals("OK", callMap("debug.set", mapOf("enabled" to enabled, "expires_in_ms" to expiresInMs))["code"])

    @Test
    fun debugCaptureKeepsLinesWhileOnUntilItExpires() {
        NativeDebugLogBridge.i("DebugTest", "before")
        set(true, 60_000)
        NativeDebugLogBridge.i("DebugTest", "one")
        NativeDebugLogBridge.w("DebugTest", "two")
        assertEquals(listOf("one", "two"), tail())
        assertEquals(listOf("two"), tail(limit = 1))
        // Moving the Robolectric clock past the 60-second expiry means the next line is dropped,
        // while the lines kept earlier stay readable.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        NativeDebugLogBridge.i("DebugTest", "expired")
        assertEquals(listOf("one", "two"), tail())
        assertEquals("OK", callMap("debug.clear")["code"])
        assertEquals(emptyList<String>(), tail())

        set(true, 0)
        // With a zero expiry this line is not kept, and after capture is disabled the next one is
        // not either, so the tail stays empty.
        NativeDebugLogBridge.i("DebugTest", "zero expiry")
        set(false, 60_000)
        NativeDebugLogBridge.i("DebugTest", "disabled")
        assertEquals(emptyList<String>(), tail())
    }

    @Test
    fun debugTriggerIsUnsupportedWithoutDebugSymbols() {
        val segfault = callMap("debug.trigger", mapOf("kind" to "segfault"))
        assertEquals("UNSUPPORTED" to "core built without debug-crash-symbols", segfault["code"] to segfault["message"])
        val unknown = callMap("debug.trigger", mapOf("kind" to "bogus"))
        assertEquals("UNSUPPORTED" to "debug trigger unavailable in this build", unknown["code"] to unknown["message"])
    }
}
