// Stand-in for the remote-dev platform's client sessions: the host registers each connected client's
// session here, the controller (the client that owns the host) among them.
package com.intellij.openapi.client

import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class ClientAppSession(val clientId: String, val isController: Boolean) : UserDataHolderBase()

object ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientAppSession>()

  fun registerAppSession(session: ClientAppSession) {
    sessions.add(session)
  }

  fun getAppSessions(): List<ClientAppSession> = sessions.toList()
}
