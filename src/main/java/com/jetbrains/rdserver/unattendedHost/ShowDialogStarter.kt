/*
 * Runs the host's showDialog command. Both the first start and later command lines pass the second
 * argument, the dialog name, to ShowDialogStarterProcessExternalCommandLine2. Only start acts on
 * the result: a nonzero exit code exits the application with that code, and zero hands over to
 * ShowDialogStarterExitWhenIdle.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.coroutineScope

/**
 * `showDialog <name>`: shows one dialog of the host, then exits once nothing is open.
 */
class ShowDialogStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>): Unit = coroutineScope {
    // getOrNull(1) gives null when only the command name was passed.
    val result = ShowDialogStarterProcessExternalCommandLine2(args.getOrNull(1), this@ShowDialogStarter).invoke(this)
    if (result.exitCode != 0) {
      application.exit(true, true, false, result.exitCode)
    }
    else {
      ShowDialogStarterExitWhenIdle().invoke(this)
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult = coroutineScope {
    // Unlike start, this only returns the result and never exits the application.
    ShowDialogStarterProcessExternalCommandLine2(args.getOrNull(1), this@ShowDialogStarter).invoke(this)
  }

  /**
   * tryToExecute runs the action registered under actionId through the shared ActionManager.
   */
  fun invokeAction(actionId: String) {
    ActionManager.getInstance().tryToExecute(actionId)
  }
}
