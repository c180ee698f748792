// Stand-in for the IDE platform's telemetry: spans are named and run, nothing is exported.
package com.intellij.platform.diagnostic.telemetry

class Scope(val name: String)

class SpanBuilder(val name: String)

class IJTracer(val scope: Scope) {
  fun spanBuilder(spanName: String): SpanBuilder = SpanBuilder("${scope.name}.$spanName")
}

object TelemetryManager {
  fun getTracer(scope: Scope): IJTracer = IJTracer(scope)
}
