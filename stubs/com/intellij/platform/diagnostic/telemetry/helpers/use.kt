// Stand-in for the IDE platform's telemetry helper: runs the block in the span.
package com.intellij.platform.diagnostic.telemetry.helpers

import com.intellij.platform.diagnostic.telemetry.SpanBuilder

inline fun <T> SpanBuilder.use(operation: (SpanBuilder) -> T): T = operation(this)
