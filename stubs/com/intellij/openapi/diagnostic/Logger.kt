// Stand-in for the IDE platform's Logger: writes "LEVEL - category - message" lines to stderr; debug and
// trace lines only when -Didea.log.debug=true.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  val isDebugEnabled: Boolean get() = java.lang.Boolean.getBoolean("idea.log.debug")

  fun trace(message: String) {
    if (isDebugEnabled) log("TRACE", message)
  }

  fun debug(message: String) {
    if (isDebugEnabled) log("DEBUG", message)
  }

  fun info(message: String) = log("INFO", message)

  fun warn(message: String) = log("WARN", message)

  fun error(message: String, t: Throwable? = null) {
    log("ERROR", message)
    t?.printStackTrace()
  }

  private fun log(level: String, message: String) = System.err.println("$level - $category - $message")

  companion object {
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(category.name)
  }
}

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

/** An exception that steers control flow and is not an error to report. */
interface ControlFlowException
