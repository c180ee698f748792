package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import org.apache.commons.cli.Options
import java.net.InetAddress

object UnattendedStarterUtil {
  /** The options that start the unattended mode; the starter that the host runs does not see them. */
  private val remoteDevOptionNames = setOf("port", "listenOn")

  /**
   * Sets what an unattended start needs: nobody is there to answer the first-run questions.
   */
  fun premain() {
    // System properties, so everything in this process that reads them after this call sees these
    // values.
    System.setProperty("idea.initially.ask.config", "never")
    System.setProperty("jb.consents.confirmation.enabled", "false")
  }

  /**
   * Initializes the unattended mode on the `--port` and `--listenOn` of [args], [defaultPort] when no port is given.
   */
  fun start(defaultPort: PortSpec, args: List<String>, options: Options = UnattendedHostStarter.cliOptions) {
    // associate keeps the last of repeated options. `--port` as the last argument has a null
    // value, so the default is used.
    val values = remoteDevOptions(args, options).associate { it.name to it.value }
    // A non-numeric port throws NumberFormatException.
    val port = values["port"]?.let { FixedPort(it.toInt()) } ?: defaultPort
    // May resolve a host name and throws UnknownHostException when it cannot.
    val address = values["listenOn"]?.let { InetAddress.getByName(it) }
    UnattendedModeManagerImpl.getInstance().initUnattendedMode(address, port)
  }

  /**
   * [args] less the remote-dev options and their values.
   */
  fun stripRemoteDevArguments(args: List<String>): List<String> {
    // Removes both the option's index and its value's index.
    val taken = remoteDevOptions(args, UnattendedHostStarter.cliOptions).flatMap { it.indices }.toSet()
    return args.filterIndexed { index, _ -> index !in taken }
  }

  private class RemoteDevOption(val name: String, val value: String?, val indices: List<Int>)

  /** The remote-dev options in [args], as `-p N`, `--port N` or `--port=N`. */
  private fun remoteDevOptions(args: List<String>, options: Options): List<RemoteDevOption> {
    val found = mutableListOf<RemoteDevOption>()
    var index = 0
    while (index < args.size) {
      val arg = args[index]
      // Strips `-` or `--` and any `=value`, so `-p`, `--port`, `-p=N` and `--port=N` are all
      // found.
      val option = if (arg.startsWith("-")) options.getOption(arg.trimStart('-').substringBefore('=')) else null
      if (option != null && option.longOpt in remoteDevOptionNames) {
        // For the separate-value form, ++index skips the value so it is not read as an option. The
        // value is null when no argument follows.
        found += if ('=' in arg) RemoteDevOption(option.longOpt, arg.substringAfter('='), listOf(index))
        else RemoteDevOption(option.longOpt, args.getOrNull(index + 1), listOf(index, ++index))
      }
      index++
    }
    return found
  }
}
