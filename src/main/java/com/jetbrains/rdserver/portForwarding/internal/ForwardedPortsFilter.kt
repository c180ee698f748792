package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

/**
 * The two filters test opposite flags, so a port with a matching target lands in exactly one list.
 */
object ForwardedPortsFilter {
  /** The host ports forwarded to the client whose target port is [port]. */
  fun filterBackendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { !it.configuration.isPerClientReversedForwardedPort && it.targetPortNumber == port }

  /** The client ports forwarded to the host whose target port is [port]. */
  fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { it.configuration.isPerClientReversedForwardedPort && it.targetPortNumber == port }
}
