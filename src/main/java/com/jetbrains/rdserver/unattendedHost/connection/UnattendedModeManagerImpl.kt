package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rdserver.ports.PortSpec
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.UUID
import kotlin.concurrent.thread

class DirectHostConnectionDetails(val address: Pair<String, Int>, val token: String)

/**
 * Keeps the server socket that clients join the unattended host through.
 */
class UnattendedModeManagerImpl {
  /**
   * One token per instance. It follows #jt= in the join link and is 36 characters.
   */
  private val token = UUID.randomUUID().toString()

  /**
   * Volatile, so remoteDevDirectLink reads it without the lock.
   */
  @Volatile
  private var details: DirectHostConnectionDetails? = null

  /**
   * Binds the host's server socket on the first port of [port] that is free, on [address] (loopback when null).
   * Later calls return the details of the first.
   */
  @Synchronized
  fun initUnattendedMode(address: InetAddress?, port: PortSpec): DirectHostConnectionDetails {
    // Later calls return the first details even when address or port differ.
    details?.let { return it }
    val bindAddress = address ?: InetAddress.getLoopbackAddress()
    // A taken candidate is logged and the next one tried. When all fail, the message lists every
    // candidate, e.g. "5990, 5991, …, 5999".
    val socket = port.candidates.firstNotNullOfOrNull { candidate ->
      try {
        ServerSocket().apply { bind(InetSocketAddress(bindAddress, candidate)) }
      }
      catch (e: IOException) {
        logger.info("Port $candidate on ${bindAddress.hostAddress} is not available: ${e.message}")
        null
      }
    } ?: throw IllegalStateException("Could not bind the host to port ${port.candidates.joinToString()} on ${bindAddress.hostAddress}")
    // Daemon thread, so it does not keep the JVM alive. It runs until the socket is closed.
    thread(isDaemon = true, name = "Unattended host connections") {
      while (!socket.isClosed) {
        // The client protocol is the platform's; the connection is accepted and handed over to it.
        socket.accept().use { logger.info("Client connected from ${it.remoteSocketAddress}") }
      }
    }
    // localPort is the port actually bound. Details are stored only on success, so a failed bind
    // leaves a later call free to retry.
    return DirectHostConnectionDetails(Pair(bindAddress.hostAddress, socket.localPort), token).also { details = it }
  }

  /**
   * The link a client joins the host with, or null before [initUnattendedMode].
   */
  fun remoteDevDirectLink(): String? = details?.let { "tcp://${it.address.first}:${it.address.second}#jt=${it.token}" }

  fun openProject(path: String): Project =
    ProjectManager.getInstance().loadAndOpenProject(path) ?: throw IllegalStateException("Cannot open project $path")

  companion object {
    private val logger = Logger.getInstance(UnattendedModeManagerImpl::class.java)

    // Holds the project-link path from the command line, made absolute, on the opened project.
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key("UNATTENDED_HOST_PROJECT_LINK")

    fun getInstance(): UnattendedModeManagerImpl = application.getService(UnattendedModeManagerImpl::class.java)

    // Case-insensitive: "true"/"1" give true, "false"/"0" give false, and anything else, null
    // included, gives null.
    fun toBooleanWithNumerics(value: String?): Boolean? = when (value?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }
  }
}
