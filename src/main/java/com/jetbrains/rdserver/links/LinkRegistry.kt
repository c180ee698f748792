package com.jetbrains.rdserver.links

import com.intellij.util.application
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The links that clients can join this host by.
 */
class LinkRegistry {
  /**
   * Copy-on-write, so the status writer can iterate the list while links are being added.
   */
  val links: MutableList<String> = CopyOnWriteArrayList()

  /**
   * Adds both forms of one link, the HTTP one first. Duplicates are kept.
   */
  fun registerLink(httpUrl: String, gatewayUrl: String) {
    links += listOf(httpUrl, gatewayUrl)
  }

  companion object {
    fun getInstance(): LinkRegistry = application.getService(LinkRegistry::class.java)
  }
}
