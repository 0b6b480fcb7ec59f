/*
 * Classifies a service start: a non-new start is always STICKY_RESTART; otherwise the action is
 * matched against ownStartAction, then alwaysOnAction, falling back to OTHER.
 */
package com.daltenor.app

import android.net.VpnService

internal object VpnServiceStartSourceClassifier {
    fun classify(
        action: String?,
        isNewStart: Boolean,
        ownStartAction: String,
        alwaysOnAction: String = VpnService.SERVICE_INTERFACE
    ): VpnServiceStartSource = when {
        !isNewStart -> VpnServiceStartSource.STICKY_RESTART
        action == ownStartAction -> VpnServiceStartSource.ACTION_START
        action == alwaysOnAction -> VpnServiceStartSource.ALWAYS_ON
        else -> VpnServiceStartSource.OTHER
    }
}
