@file:JvmName("VpnProcessStartupKt")

package com.daltenor.app

import com.daltenor.app.vpnproc.SessionSnapshot

fun headlessConsentMissing(
  snapshot: SessionSnapshot?,
  consentProbe: () -> Boolean
): Boolean {
  // Consent is meaningful only when there is a session candidate. Fresh
  // installs with no snapshot intentionally never probe VpnService.prepare().
  return snapshot != null && consentProbe()
}
