/*
 * Tests the table row that the host shows for one per-client forwarded port. A helper forwards a
 * port through the controller's PerClientPortForwardingManager, wraps it in
 * PerClientForwardedPortUiData and renders its cells with asLineInTable. Each test then changes
 * state through updateStateDependentData, the row's properties or a cell's text, and checks that
 * the cells built earlier follow the change. The controller session lives in the companion object,
 * so it is registered before the instance field that asks the manager for it is set.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding

import com.intellij.icons.AllIcons
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeRichTextLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.NAME
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.STATUS
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.PerClientForwardedPortUiData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PerClientForwardedPortUiDataTest {
  /**
   * One lifetime for every row and every asLineInTable call in a test.
   */
  private val lifetime = LifetimeDefinition()
  /**
   * The helper below forwards ports through this manager. The third test also forwards ports here
   * so that the port boxes find them taken.
   */
  private val ports = PerClientPortForwardingManager.getInstance(controller)

  /**
   * The default configuration is PerClientForwarded, and the name "web" is what the first test
   * reads back from the name cell.
   */
  private fun row(port: Int, configuration: PortConfiguration = PortConfiguration.PerClientForwarded): PerClientForwardedPortUiData =
    PerClientForwardedPortUiData(lifetime, ports.forwardPort(port, configuration, PortPresentation(name = "web")))

  /**
   * Asks for all columns, which gives the full cell list. Across these tests, index 0 is the
   * status icon, 1, 3 and 4 are labels, 2 is the remote port box, 5 is the grid that holds the
   * local cell and 6 is the name box.
   */
  private fun PerClientForwardedPortUiData.controls() = asLineInTable(lifetime, PortForwardingBackendControlCenterColumns.entries.toSet())

  @Test
  fun `a forwarded port's row shows the assigned local port`() {
    val row = row(8080)
    val controls = row.controls()
    assertEquals(listOf("Remote", "", "local"), listOf(controls[1], controls[3], controls[4]).map { (it as BeRichTextLabel).richText.text })
    assertEquals(listOf("8080", "web"), listOf(controls[2], controls[6]).map { (it as BeTextBox).text.value })
    // With only three columns the icon still comes first, followed by the target port box and then
    // the name box.
    val three = row.asLineInTable(lifetime, setOf(STATUS, TARGET_PORT_VALUE, NAME))
    assertTrue(three[0] is BeIcon)
    assertEquals(listOf("8080", "web"), three.drop(1).map { (it as BeTextBox).text.value })
    // A null column set gives no cells.
    assertTrue(row.asLineInTable(lifetime, null).isEmpty())

    // Client port 18080 is assigned to remote 8080. The link text shows 18080, but its URL uses
    // the remote port, 8080.
    row.updateStateDependentData(ServerSocketPortState.Assigned(18080))
    assertEquals(PortForwardingStatus.Success, row.statusProperty.status.value)
    // The grid was built before the update, so its element is read only now, after it became a
    // link.
    val link = (controls[5] as BeGrid).element as BeLink
    assertEquals("18080" to "http://localhost:8080", link.text to link.url)
    assertEquals(AllIcons.General.InspectionsOK, (controls[0] as BeIcon).icon.value)
    assertEquals("The port is forwarded", controls[0].tooltip.value)
    // Once the port is assigned, its remote port can no longer be edited.
    assertFalse(controls[2].enabled.value)
  }

  @Test
  fun `a failed or pending client port sets the status, icon and local cell`() {
    val row = row(8081)
    val controls = row.controls()
    // The reason "busy" does not appear in the label. The local cell shows a fixed message.
    row.updateStateDependentData(ServerSocketPortState.FailedToAssign("busy"))
    assertTrue(row.statusProperty.status.value is PortForwardingStatus.Error)
    assertEquals(AllIcons.General.BalloonError, row.statusProperty.icon.value)
    assertEquals("The port could not be bound on the client", ((controls[5] as BeGrid).element as BeLabel).text)

    // Going back to NotAssigned swaps the label for an enabled box prefilled with the remote port.
    row.updateStateDependentData(ServerSocketPortState.NotAssigned)
    assertEquals(PortForwardingStatus.Pending, row.statusProperty.status.value)
    assertEquals("Waiting for the client to open port 8081", row.tooltipProperty.value)
    val localBox = (controls[5] as BeGrid).element as BeTextBox
    assertEquals("8081", localBox.text.value)
    assertTrue(localBox.enabled.value)
  }

  @Test
  fun `the port boxes reject what cannot be forwarded`() {
    // Takes remote 8082 and reversed local 3000 before the row exists, so both count as clashes
    // below.
    ports.forwardPort(8082, PortConfiguration.PerClientForwarded, PortPresentation())
    ports.forwardPort(3000, PortConfiguration.PerClientReversedForwarded, PortPresentation())
    // A row built without a port, whose boxes accept a new port to forward.
    val row = PerClientForwardedPortUiData(lifetime)
    val remoteBox = row.asLineInTable(lifetime, setOf(TARGET_PORT_VALUE)).single() as BeTextBox
    // A null message means the text is valid. hasError must be true exactly when a message is
    // shown.
    for ((text, message) in listOf("abc" to "Not a port number", "70000" to "Port 70,000 is out of the valid range 1..65535",
                                   "8082" to "The remote port is already forwarded", "9090" to null)) {
      remoteBox.text.set(text)
      assertEquals(message, remoteBox.validationResult.value.message, text)
      assertEquals(message != null, row.hasError.valueOrNull, text)
    }
    // After the last valid entry, 9090, both getters give 9090.
    assertEquals(9090 to 9090, row.getPortToForwardOrNull() to row.getPreferedServerSocketPortNumberOrNull())

    val localValidator = row.getLocalPortTextBoxValidator()
    // Blank text passes the local validator, so the local port may be left empty.
    assertEquals(null, localValidator(" ").message)
    // 3000 clashes with the reversed port forwarded above.
    assertEquals("The local port is already forwarded", localValidator("3000").message)
  }

  @Test
  fun `reversed and exposed ports link to their URL`() {
    val reversed = row(4000, PortConfiguration.PerClientReversedForwarded)
    val reversedCell = reversed.controls()[5] as BeGrid
    // For a reversed port, the link opens the assigned port 4001, not the forwarded port 4000.
    reversed.updateStateDependentData(ServerSocketPortState.Assigned(4001))
    val opened = mutableListOf<String>()
    // Subscribes before the action runs, so the signal it fires is caught.
    controller.protocol.portForwardingModel.openUrlInBrowser.advise(lifetime) { opened += it }
    (reversedCell.element as BeLink).action!!()
    assertEquals(listOf("http://localhost:4001"), opened)

    // For a URL exposure, the link carries the exposed URL, and both port cells stay disabled.
    val exposedControls = row(5000, PortConfiguration.UrlExposure("https://web.example")).controls()
    assertEquals("https://web.example", ((exposedControls[5] as BeGrid).element as BeLink).url)
    assertFalse(exposedControls[2].enabled.value || exposedControls[5].enabled.value)
  }

  @Test
  fun `a read-only row is disabled, a renamed or replaced port updates the row`() {
    val row = row(6000)
    val controls = row.controls()
    (controls[6] as BeTextBox).text.set("api")
    assertEquals("api", row.forwardedPortProperty.value!!.presentation.name)

    val replaced = row.forwardedPortProperty.value!!
    // Replacing the port rebinds the existing cells. They show the new values, and later edits
    // reach only the new port, while the old one keeps "api".
    row.forwardedPortProperty.set(ports.forwardPort(7070, PortConfiguration.PerClientForwarded, PortPresentation(name = "db")))
    assertEquals(listOf("7070", "db"), listOf(controls[2], controls[6]).map { (it as BeTextBox).text.value })
    (controls[6] as BeTextBox).text.set("cache")
    row.descriptionProperty.set("redis")
    assertEquals(listOf("cache", "redis"), row.forwardedPortProperty.value!!.presentation.let { listOf(it.name, it.description) })
    assertEquals(listOf("api", ""), listOf(replaced.presentation.name, replaced.presentation.description))

    // A read-only row sets its tooltip and disables the remote, local and name cells.
    row.isReadOnlyProperty.set(true)
    assertEquals("Only the controller can change this port", row.tooltipProperty.value)
    assertFalse(controls[2].enabled.value || controls[5].enabled.value || controls[6].enabled.value)
  }

  companion object {
    private val controller = ClientAppSession("controller", isController = true).also(ClientSessionsManager::registerAppSession)
  }
}
