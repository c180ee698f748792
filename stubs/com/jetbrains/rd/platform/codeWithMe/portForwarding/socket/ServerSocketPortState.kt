// Stand-in for the remote-dev platform's state of the client-side server socket of a forwarded port.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed class ServerSocketPortState {
  class Assigned(val port: Int) : ServerSocketPortState()
  class FailedToAssign(val reason: String) : ServerSocketPortState()
  object NotAssigned : ServerSocketPortState()
}
