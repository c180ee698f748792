/*
 * Specializes UnattendedHostStarter only by overriding legacyCommandName with "cwmHostNoLobby",
 * taken from a private companion constant.
 */
package com.jetbrains.rdserver.unattendedHost

class UnattendedHostNoLobbyStarter : UnattendedHostStarter() {
  override val legacyCommandName: String
    get() = Companion.legacyCommandName

  companion object {
    private val legacyCommandName: String = "cwmHostNoLobby"
  }
}
