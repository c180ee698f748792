// Stand-in for the IDE platform's CommandLineProcessor: hands a second command line to the starter that
// args[0] names, in the running host.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CommandLineProcessorResult(val future: Deferred<CliResult>)

object CommandLineProcessor {
  /**
   * An unknown first argument fails here; the platform opens such arguments as paths instead.
   */
  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult =
    CommandLineProcessorResult(CoroutineScope(Dispatchers.Default).async {
      val starter = args.firstOrNull()?.let { ApplicationStarter.findStarter(it) }
      if (starter != null && starter.canProcessExternalCommandLine()) starter.processExternalCommandLine(args, currentDirectory)
      else CliResult(1, "Unknown command: ${args.joinToString(" ")}")
    })
}
