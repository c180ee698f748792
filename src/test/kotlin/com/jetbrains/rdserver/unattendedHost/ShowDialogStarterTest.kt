/*
 * Tests the showDialog starter as found through ApplicationStarter. A known dialog should run its
 * action and exit with code 0. Unknown or missing names should fail with code 1. The exit should
 * wait while a project is open. Before each test application.exitCode is cleared, so the
 * assertions see only that test's exit.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ShowDialogStarterTest {
  private val starter = ApplicationStarter.findStarter("showDialog") as ShowDialogStarter

  @BeforeEach
  fun applicationRuns() {
    application.exitCode = null
  }

  @Test
  fun `showDialog shows the dialog, then exits`() {
    // The action is seen only through the "[action]" line it prints, so the output is captured.
    val output = captureOutput { runBlocking { starter.start(listOf("showDialog", "project-structure")) } }
    assertTrue("[action] ShowProjectStructureSettings" in output.lines(), output)
    assertEquals(0, application.exitCode)
  }

  @Test
  fun `an unknown or missing dialog name is an error`() {
    // The error message is expected to end with the list of known dialog names.
    val known = "Known dialogs: settings, plugins, project-structure, license, edit-vm-options"
    val output = captureOutput {
      assertEquals(CliResult(1, "Unknown dialog 'nothing'. $known"),
                   runBlocking { starter.processExternalCommandLine(listOf("showDialog", "nothing"), null) })
      // A start with no dialog name is expected to report the name as 'none', as asserted below.
      runBlocking { starter.start(listOf("showDialog")) }
    }
    assertTrue("[dialog] Error: Unknown dialog 'nothing'" in output, output)
    assertTrue("[dialog] Error: Unknown dialog 'none'" in output, output)
    // The code 1 comes from start, because processExternalCommandLine only returns its result and
    // never exits.
    assertEquals(1, application.exitCode)
  }

  @Test
  fun `the process waits while a project is open`(@TempDir dir: Path) = runBlocking {
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    // The idle exit runs in async so the test can check the exit code while it is still waiting.
    val closure = async { ShowDialogStarterExitWhenIdle().invoke(this) }
    // For 1.5 s with the project open, no exit code may be set.
    delay(1500)
    assertNull(application.exitCode)
    ProjectManager.getInstance().closeProject(project)
    // Once the project is closed, the wait should end with exit code 0.
    closure.await()
    assertEquals(0, application.exitCode)
  }
}
