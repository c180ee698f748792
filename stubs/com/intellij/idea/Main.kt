// Stand-in for the IDE's main (the host's part and no more): runs the starter named by args[0], as
// META-INF/plugin.xml registers it, then waits until the application exits and exits with its status.
package com.intellij.idea

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    val arguments = args.toList()
    val starter = arguments.firstOrNull()?.let { ApplicationStarter.findStarter(it) } ?: IdeStarter()
    try {
      starter.premain(arguments)
      if (starter is ModernApplicationStarter) runBlocking { starter.start(arguments) } else starter.main(arguments)
    }
    catch (e: Throwable) {
      System.err.println("Start failed: $e")
      e.printStackTrace()
      exitProcess(1)
    }
    exitProcess(application.awaitExit())
  }
}
