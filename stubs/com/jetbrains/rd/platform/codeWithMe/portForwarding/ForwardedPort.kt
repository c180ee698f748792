// Stand-in for the remote-dev platform's port forwarding: the forwarded ports of each client session,
// with their configuration and presentation.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

sealed class PortConfiguration {
  /** A host port forwarded to the client. */
  object PerClientForwarded : PortConfiguration()

  /** A client port forwarded to the host. */
  object PerClientReversedForwarded : PortConfiguration()

  class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

val PortConfiguration.isExposedPort: Boolean get() = this is PortConfiguration.UrlExposure

val PortConfiguration.isPerClientReversedForwardedPort: Boolean get() = this is PortConfiguration.PerClientReversedForwarded

class PortPresentation(var name: String? = null, var description: String? = null, var icon: Icon? = null, var tooltip: String? = null)

class ForwardedPort(val targetPortNumber: Int, val configuration: PortConfiguration, val presentation: PortPresentation)

/**
 * This stub only records ports: forwardPort opens no socket or tunnel and never fails, unlike the
 * platform's manager.
 */
class PerClientPortForwardingManager {
  private val ports = CopyOnWriteArrayList<ForwardedPort>()

  fun getPorts(): List<ForwardedPort> = ports.toList()

  /** The host's call: forwards [port] as [configuration]. */
  fun forwardPort(port: Int, configuration: PortConfiguration, presentation: PortPresentation): ForwardedPort =
    ForwardedPort(port, configuration, presentation).also { ports.add(it) }

  companion object {
    private val KEY = Key<PerClientPortForwardingManager>("PerClientPortForwardingManager")

    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager = synchronized(session) {
      session.getUserData(KEY) ?: PerClientPortForwardingManager().also { session.putUserData(KEY, it) }
    }
  }
}
