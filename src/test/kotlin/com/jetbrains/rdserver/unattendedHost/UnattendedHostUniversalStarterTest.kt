/*
 * Tests the remoteDevHost starter. It should bind the host from the remote-dev options wherever
 * they appear. It should then run the starter named by the remaining arguments, or open the
 * remaining path as a project when no starter has that name.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.Socket
import java.nio.file.Path

class UnattendedHostUniversalStarterTest {
  private val starter = ApplicationStarter.findStarter("remoteDevHost") as UnattendedHostUniversalStarter

  /**
   * premain and then start, with the output captured for the assertions.
   */
  private fun start(vararg args: String) = captureOutput {
    starter.premain(args.toList())
    runBlocking { starter.start(args.toList()) }
  }

  /** The host binds once in a process: both starts ask for the same port. */
  private val port = sharedPort

  @Test
  fun `the named starter runs without the remote-dev options, on the host's port`() {
    // The remote-dev options are mixed in among showDialog's arguments. With options that know
    // --port and -l, stripRemoteDevArguments drops indices 1–2 and 4–5, which leaves
    // remoteDevHost, showDialog and settings.
    val output = start("remoteDevHost", "--port", "$port", "showDialog", "-l", "127.0.0.1", "settings")
    assertTrue("[settings] Appearance & Behavior" in output, output)
    assertEquals(0, application.exitCode)
    // The join link should carry the port passed with --port.
    assertTrue(":$port#jt=" in UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!)
    Socket("127.0.0.1", port).close()

    val result = captureOutput {
      // initUnattendedMode returns the first details on later calls, so "--port 1" here does not
      // rebind and the command still succeeds.
      val cliResult = runBlocking { starter.processExternalCommandLine(listOf("remoteDevHost", "showDialog", "plugins", "--port", "1"), null) }
      assertEquals(CliResult.OK, cliResult)
    }
    // the host's connection thread may log the connection above while this runs
    assertTrue("[settings] Plugins" in result.lines(), result)
  }

  @Test
  fun `a name that no starter has goes to the plain IDE`(@TempDir dir: Path) {
    // The short -p form is used here, and the directory is the project.
    val output = start("remoteDevHost", dir.toString(), "-p", "$port")
    assertTrue("Opened project $dir" in output, output)
    val project = ProjectManager.getInstance().openProjects.single()
    assertEquals(dir.toString(), project.basePath)
    // The project is closed so no open project is left for later tests.
    ProjectManager.getInstance().closeProject(project)
  }

  companion object {
    /**
     * Computed once when the class loads, so every test instance gets the same number.
     */
    private val sharedPort = freePort()
  }
}
