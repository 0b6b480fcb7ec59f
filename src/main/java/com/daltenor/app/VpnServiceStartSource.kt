/*
 * Names the ways the VPN service can be started; each constant carries the lowercase string
 * reported in status.
 */
package com.daltenor.app

/** What started the VPN service, with its wire name for status. */
enum class VpnServiceStartSource(val wire: String) {
    OTHER("other"),
    ACTION_START("action_start"),
    ALWAYS_ON("always_on"),
    STICKY_RESTART("sticky_restart"),
}
