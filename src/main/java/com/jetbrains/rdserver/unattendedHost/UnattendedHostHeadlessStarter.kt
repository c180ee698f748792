/*
 * Specializes UnattendedHostStarter only by overriding legacyCommandName with "cwmHostHeadless",
 * taken from a private companion constant.
 */
package com.jetbrains.rdserver.unattendedHost

class UnattendedHostHeadlessStarter : UnattendedHostStarter() {
  override val legacyCommandName: String
    get() = Companion.legacyCommandName

  companion object {
    private val legacyCommandName: String = "cwmHostHeadless"
  }
}
