/*
 * Models a forwarded port's status as success, pending or error, and maps each to an icon and to a
 * tooltip from SplitBackendBundle. PortForwardingStatusProperty keeps the current status and icon
 * as two reactive properties, and both start at Pending.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon

sealed class PortForwardingStatus {
  object Success : PortForwardingStatus()

  /** The client has not opened its side of the port yet. */
  object Pending : PortForwardingStatus()

  /**
   * The reason is inserted into the error tooltip.
   */
  class Error(val reason: String) : PortForwardingStatus()

  fun getDefaultIcon(): Icon = when (this) {
    Success -> AllIcons.General.InspectionsOK
    Pending -> AllIcons.General.InlineRefresh
    is Error -> AllIcons.General.BalloonError
  }

  /**
   * The port is used only by the Pending message, so a null port matters only in that case.
   */
  fun getMessage(forwardedPort: ForwardedPort?): String = when (this) {
    Success -> SplitBackendBundle.message("backend.port.forwarding.status.forwarded.tooltip")
    // With a null port, or a port that has no target number, the empty string is inserted instead.
    Pending -> SplitBackendBundle.message("backend.port.forwarding.status.pending.tooltip", forwardedPort?.targetPortNumber?.toString() ?: "")
    is Error -> SplitBackendBundle.message("backend.port.forwarding.status.error.tooltip", reason)
  }
}

class PortForwardingStatusProperty {
  /**
   * Nothing in this class derives icon from status, so each of the two properties has to be set on
   * its own.
   */
  val status = Property<PortForwardingStatus>(PortForwardingStatus.Pending)
  val icon = Property(PortForwardingStatus.Pending.getDefaultIcon())
}
