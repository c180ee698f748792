// Stand-in for the generated protocol model of port forwarding: what the host asks of the client.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Signal

/**
 * Firing openUrlInBrowser here only reaches local handlers, while the generated model sends it to
 * the client.
 */
class PortForwardingModel {
  /** Asks the client to open the URL in its browser. */
  val openUrlInBrowser = Signal<String>()
}

val Protocol.portForwardingModel: PortForwardingModel
  get() = getOrCreateExtension(PortForwardingModel::class.java) { PortForwardingModel() }
