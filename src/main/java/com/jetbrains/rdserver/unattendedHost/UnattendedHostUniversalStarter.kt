/*
 * Runs the unattended host setup, then hands control to another application starter named on the
 * command line. Each entry point drops the first argument and strips remote-dev arguments. The
 * first remaining argument names the delegate, with the regular IDE starter as fallback. External
 * command lines get the same cleaning before going to the command-line processor.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.DefaultPortSpecs
import com.jetbrains.rdserver.ports.PortSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  /**
   * For args [A, B, C], drop(1) gives [B, C] before stripping, so B, if it survives, selects the
   * delegate and is still passed to it.
   */
  private fun getCleanedArguments(args: List<String>): List<String> {
    return UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()
  }

  private fun getDelegateStarter(args: List<String>): ApplicationStarter {
    val name = args.getOrNull(0)
    // fall back to the regular IDE starter when no named starter matches
    return (if (name != null) ApplicationStarter.findStarter(name) else null) ?: IdeStarter()
  }

  /**
   * Port spec handed to the unattended setup in start; subclasses can override it.
   */
  open val defaultPort: PortSpec = DefaultPortSpecs.DEFAULT

  override val isHeadless: Boolean = false

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val cleaned = getCleanedArguments(args)

    getDelegateStarter(cleaned).premain(cleaned)
  }

  /**
   * Subclass hook, empty here, that runs after the unattended setup and before the delegate is
   * looked up.
   */
  open suspend fun beforeDelegatingInStart(args: List<String>) {

  }

  override suspend fun start(args: List<String>) {
    // Setup gets the arguments without the first one, before remote-dev arguments are stripped.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))
    val cleaned = getCleanedArguments(args)
    beforeDelegatingInStart(cleaned)

    val starter = getDelegateStarter(cleaned)
    if (starter is ModernApplicationStarter) {
      starter.start(cleaned)
    }
    else {
      // Starters without a suspending start run main in a context picked by requiredModality:
      // values 2 and 3 get their own contexts, and any other value runs on the EDT.
      withContext(
        when (starter.requiredModality) {
          2 -> Dispatchers.EDT + ModalityState.any().asContextElement()
          3 -> EmptyCoroutineContext
          else -> Dispatchers.EDT
        }
      ) {
        starter.main(cleaned)
      }
    }
  }

  override fun canProcessExternalCommandLine() = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val cleaned = getCleanedArguments(args)
    return CommandLineProcessor.processExternalCommandLine(cleaned, currentDirectory).future.await()
  }
}
