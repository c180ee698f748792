// Stand-in for the IDE platform's telemetry helper: runs the block in a span of that name.
package com.intellij.platform.diagnostic.telemetry.impl

inline fun <T> span(name: String, action: () -> T): T = action()
