/*
 * Runs UnattendedHostStarter end to end. run starts the host through premain and then start.
 * processCommandLine returns the CliResult from a fresh starter's processExternalCommandLine. The
 * tests cover the printed links, the bound socket, the opened project, the renewed status file,
 * usage errors, transient mode, the startup notice, failed project opening, and how
 * UnattendedModeManagerImpl picks ports.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.links.LinkRegistry
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.DefaultPortSpec
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path

class UnattendedHostStarterTest {
  @TempDir
  lateinit var dir: Path

  private fun run(vararg args: String): String = captureOutput {
    // args[0] is the command name, so it selects which starter is looked up.
    val starter = ApplicationStarter.findStarter(args[0]) as UnattendedHostStarter
    // premain is called before start, in the same order a real launch uses.
    starter.premain(args.toList())
    runBlocking { starter.start(args.toList()) }
  }

  private fun processCommandLine(vararg args: String) =
    runBlocking { UnattendedHostStarter().processExternalCommandLine(args.toList(), null) }

  @Test
  fun `run binds the host, prints the links and opens the project`() {
    val project = Files.createDirectory(dir.resolve("project"))
    // After the project path come the project link "link" and the three SSH link options, which
    // should show up in the link parameters.
    val output = run("run", project.toString(), "link", "--ssh-link-host", "devbox", "--ssh-link-user", "alice", "--ssh-link-port", "2222")

    // With no --listenOn the host binds to loopback. Group 1 captures the whole link and group 2
    // the port. The 36 characters after #jt= match the form of UUID.randomUUID().toString().
    val joinLink = Regex("Join link: (tcp://127\\.0\\.0\\.1:(\\d+)#jt=[0-9a-f-]{36})").find(output)!!
    assertTrue("Process ID: ${ProcessHandle.current().pid()}" in output)
    // A successful connect shows that the host socket is bound and listening.
    Socket("127.0.0.1", joinLink.groupValues[2].toInt()).close()
    // The project path is expected in the links with each "/" written as %2F.
    val params = "#idePath=.*&projectPath=${Regex.escape(project.toString().replace("/", "%2F"))}&host=devbox&port=2222&user=alice&type=ssh&deploy=false"
    assertTrue(Regex("Http link: https://code-with-me.jetbrains.com/remoteDev$params").containsMatchIn(output), output)
    assertTrue(Regex("Gateway link: jetbrains-gateway://connect$params").containsMatchIn(output), output)
    assertTrue(LinkRegistry.getInstance().links.any { it.startsWith("https://") && "host=devbox" in it })

    val opened = ProjectManager.getInstance().openProjects.single { it.basePath == project.toString() }
    // The project link argument is expected as an absolute path, resolved against the working
    // directory.
    assertEquals(Path.of("link").toAbsolutePath().toString(), opened.getUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY))
    // Polls up to 50 times, 100 ms apart (about 5 s), until the status file lists the project. The
    // result is null if it never does, and the !! below then fails.
    val status = (1..50).firstNotNullOfOrNull {
      Thread.sleep(100)
      Files.readString(UnattendedHostRecentTrackingHelper.statusFile).takeIf { "project=$project" in it }
    }
    // Each LinkRegistry entry is written as a link= line, so the registered gateway URL must
    // appear next to the join link.
    assertTrue(status!!.contains("joinLink=${joinLink.groupValues[1]}") && status.contains("jetbrains-gateway://"), status)

    val statusFile = UnattendedHostRecentTrackingHelper.statusFile
    Files.delete(statusFile)
    Files.createDirectory(statusFile) // the next writes fail
    // 1.5 s spans more than one 1000 ms renewal period, so at least one write fails while the
    // directory is there.
    Thread.sleep(1500)
    Files.delete(statusFile)
    // The file reappearing within about 3 s shows that renewal kept running after the failed
    // writes.
    assertTrue((1..30).any { Thread.sleep(100); Files.isRegularFile(statusFile) }, "the status is written again")
  }

  @Test
  fun `help, bad options and too many paths fail with the usage`() {
    // --help is expected to end as a failure with exit code 1 and the message "Help requested".
    val help = processCommandLine("run", "--help")
    assertEquals(1, help.exitCode)
    assertEquals("Help requested", help.message)
    val output = captureOutput { assertEquals(1, processCommandLine("run", "--bogus").exitCode) }
    // An unknown option should print the usage line together with the option list, including
    // --ssh-link-port.
    assertTrue("Invalid command line arguments" in output && "usage: remote-dev-server run" in output && "--ssh-link-port" in output, output)
    // Three positional arguments exceed "[project [project-link]]", and the test expects an
    // exception rather than a returned result.
    assertThrows<IllegalStateException> { processCommandLine("run", "a", "b", "c") }
  }

  @Test
  fun `without a project or with --transient no project opens and the welcome frame waits`() {
    val projectsBefore = ProjectManager.getInstance().openProjects.size
    // The old command name is still accepted, but it prints a deprecation notice.
    val output = run("cwmHostNoLobby", dir.toString(), "--transient")
    assertTrue("Command 'cwmHostNoLobby' is deprecated, use 'run' instead" in output, output)
    assertTrue("Join link: tcp://" in output)
    // A plain "run" with no arguments is expected to succeed.
    assertEquals(0, processCommandLine("run").exitCode)
    assertEquals(projectsBefore, ProjectManager.getInstance().openProjects.size)
    // The flag is read only after a 200 ms wait, so the test does not require it to be set before
    // start returns.
    Thread.sleep(200)
    assertTrue(LuxHostService.getInstance().isWelcomeFramePostponed)
  }

  @Test
  fun `the startup notice is shown only when the property says so`() {
    // The four values match the spellings that UnattendedModeManagerImpl.toBooleanWithNumerics
    // accepts.
    for ((value, shown) in listOf("true" to true, "1" to true, "false" to false, "0" to false)) {
      System.setProperty("rdserver.unattended.startupNotice", value)
      val output = captureOutput { processCommandLine("run", dir.toString(), "--transient") }
      assertEquals(shown, "[dialog] Remote Development Host: The remote development host is starting." in output, value)
    }
    // The property is cleared so that later tests run with it unset.
    System.clearProperty("rdserver.unattended.startupNotice")
  }

  @Test
  fun `a project that cannot be opened is reported with exit code 3`() {
    // A regular file rather than a directory is used as the project path.
    val file = Files.createFile(dir.resolve("file"))
    val output = captureOutput {
      val result = processCommandLine("run", file.toString())
      assertEquals(3, result.exitCode)
      assertTrue(result.message!!.startsWith("The unattended host failed to start: Cannot open project $file"))
    }
    assertTrue("========== UNATTENDED HOST ERROR ==========" in output, output)
  }

  @Test
  fun `a taken fixed port fails, the default port moves to the next free one`() {
    // While the socket is held open, FixedPort offers only that one candidate. The bind fails, and
    // the error lists the port.
    ServerSocket(0).use { taken ->
      val error = assertThrows<IllegalStateException> { UnattendedModeManagerImpl().initUnattendedMode(null, FixedPort(taken.localPort)) }
      assertTrue("${taken.localPort}" in error.message!!)
    }
    // Fresh instances, not the application service, each bind their own socket and never close it.
    // For example, if 5990 is free the first binds 5990, and the second logs 5990 as unavailable
    // and moves on to 5991.
    val first = UnattendedModeManagerImpl().initUnattendedMode(null, DefaultPortSpec).address.second
    val next = UnattendedModeManagerImpl().initUnattendedMode(null, DefaultPortSpec).address.second
    assertTrue(first in 5990..5999 && next in 5990..5999)
    assertNotEquals(first, next)
    // A fresh instance has no details yet, so it has no link.
    assertNull(UnattendedModeManagerImpl().remoteDevDirectLink())
  }
}
