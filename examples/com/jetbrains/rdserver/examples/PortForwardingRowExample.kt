// Example: the host's part of the port-forwarding table. A controller client is connected, host port 8080 is
// forwarded to it, and its row is built, fed the states of the client's server socket, and edited.
package com.jetbrains.rdserver.examples

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.ide.model.uiautomation.BeControl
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
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.PerClientForwardedPortUiData

/**
 * Turns a control into one line of text. A grid is described by its element, or as "empty cell"
 * when it has none. A text box adds its validation message in brackets only when the message is
 * non-null, and adds "(disabled)" when it is not enabled.
 */
fun describe(control: BeControl): String = when (control) {
  is BeIcon -> "icon ${control.icon.value} (${control.tooltip.value})"
  is BeRichTextLabel -> "text '${control.richText.text}'"
  is BeTextBox -> "box '${control.text.value}'" + (control.validationResult.value.message?.let { " [$it]" } ?: "") +
                  if (control.enabled.value) "" else " (disabled)"
  is BeLink -> "link '${control.text}' -> ${control.url ?: "action"}"
  is BeLabel -> "label '${control.text}'"
  is BeGrid -> control.element?.let(::describe) ?: "empty cell"
  else -> control.toString()
}

fun main() {
  // Rows and their controls are bound to this lifetime, which is terminated when main ends.
  val lifetime = LifetimeDefinition()
  // The session is registered as a controller so that per-client managers and session lookups can
  // find it.
  val controller = ClientAppSession("controller", isController = true)
  ClientSessionsManager.registerAppSession(controller)
  val port = PerClientPortForwardingManager.getInstance(controller)
    .forwardPort(8080, PortConfiguration.PerClientForwarded, PortPresentation(name = "web"))

  // The row wraps the port forwarded above, so its cells show that port's values.
  val row = PerClientForwardedPortUiData(lifetime, port)
  // Passing every column gives one control per column. The code reads index 5 as the counterpart
  // cell, which for this row is the local-port grid returned by getCounterpartPortControl.
  val controls = row.asLineInTable(lifetime, PortForwardingBackendControlCenterColumns.entries.toSet())
  // The same controls are printed after each update, so each print shows the state the row has at
  // that moment.
  fun show(title: String) = println("$title:\n" + controls.joinToString("\n") { "  " + describe(it) })

  show("Not assigned yet")
  // Reports that the client's server socket got port 18080.
  row.updateStateDependentData(ServerSocketPortState.Assigned(18080))
  show("Assigned 18080 on the client")
  // Reports that the client could not open its socket, with "busy" as the reason.
  row.updateStateDependentData(ServerSocketPortState.FailedToAssign("busy"))
  show("Failed to assign")
  (controls[5] as BeGrid).element.let { println("Local cell: ${describe(it!!)}") }

  // A row with no forwarded port, as for a port the user is still typing in.
  val newRow = PerClientForwardedPortUiData(lifetime)
  // With only TARGET_PORT_VALUE requested, single() yields the remote-port text box that
  // getTargetPortControl returns, and it throws if the count is not exactly one.
  val remoteBox = newRow.asLineInTable(lifetime, setOf(PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE)).single() as BeTextBox
  // The inputs cover text that is not a number, a number above validPortsRange (65535), the port
  // already forwarded above (8080), and another number (9090).
  for (text in listOf("abc", "70000", "8080", "9090")) {
    remoteBox.text.set(text)
    println("New row, remote port '$text': ${describe(remoteBox)}, has error: ${newRow.hasError.valueOrNull}, " +
            "port to forward: ${newRow.getPortToForwardOrNull()}, local port: ${newRow.getPreferedServerSocketPortNumberOrNull()}")
  }
  lifetime.terminate()
}
