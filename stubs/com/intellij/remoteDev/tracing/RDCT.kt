// Stand-in for the remote-dev platform's telemetry scope.
package com.intellij.remoteDev.tracing

import com.intellij.platform.diagnostic.telemetry.Scope

val RDCT: Scope = Scope("rdct")
