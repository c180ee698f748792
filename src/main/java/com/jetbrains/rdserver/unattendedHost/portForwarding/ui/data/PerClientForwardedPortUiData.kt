/*
 * Provides the table row for a host port forwarded to the client. The editable remote text box
 * fills the target column and the local-port grid fills the counterpart column. The remote and
 * local value properties come from ForwardedPortUiData. This class maps the two properties to the
 * target and counterpart roles. It also decides which value is the port to forward and which is
 * the port number the client's server socket should prefer.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

/**
 * A row of a host port forwarded to the client: the remote (host) port is the target, the local (client) port its counterpart.
 */
class PerClientForwardedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  override val name: String get() = "Forwarded port"

  override val targetPortPrefix: String get() = "Remote"
  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty

  override val counterpartPortPrefix: String get() = "Local"
  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty

  /**
   * Reads the property's current value on every access, so the result can change over the row's
   * life.
   */
  override val isReadOnly: Boolean get() = isReadOnlyProperty.value

  init {
    // Runs during construction with the constructor's lifetime, linking the remote and local value
    // properties for as long as the row lives.
    advisePortValueUpdate(lifetime, remotePortValueProperty, localPortValueProperty)
  }

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  /**
   * The text of the remote box is the port to forward. The result is null whenever
   * getValidPortNumberOrNull rejects that text.
   */
  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(remotePortValueProperty.value)

  /**
   * The local value is only a preference for the client's socket, and it is null when the text is
   * not a valid port number.
   */
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(localPortValueProperty.value)

  /**
   * On reset this row only logs at debug level.
   */
  override fun onReset(forwardedPort: ForwardedPort) {
    logger.debug { "Row of port ${forwardedPort.targetPortNumber} reset" }
  }

  companion object {
    private val logger = Logger.getInstance(PerClientForwardedPortUiData::class.java)
  }
}
