package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * An option's value, with the message to show when it was not given and a default is used instead.
 */
data class OptionWithError(val value: String, val error: String? = null)

/**
 * UnattendedStarterUtil also picks --port and --listenOn out of raw arguments by these long names.
 */
fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption(Option.builder().longOpt("help").desc("Print this help").get())
  .addOption(Option.builder("p").longOpt("port").hasArg().argName("N")
               .desc("Port to listen on (default: the first free port of 5990..5999)").get())
  .addOption(Option.builder("l").longOpt("listenOn").hasArg().argName("ADDRESS")
               .desc("Address to listen on (default: loopback)").get())
  .addOption(Option.builder().longOpt("ssh-link-host").hasArg().argName("H")
               .desc("Host of the SSH links (default: this machine's host name)").get())
  .addOption(Option.builder().longOpt("ssh-link-user").hasArg().argName("U")
               .desc("User of the SSH links (default: the current user)").get())
  .addOption(Option.builder().longOpt("ssh-link-port").hasArg().argName("N")
               .desc("Port of the SSH links (default: 22)").get())
  .addOption(Option.builder().longOpt("transient").desc("Keep the host up without opening the project").get())

/**
 * Prints [message] and the usage, and returns the failed result.
 */
fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  /**
   * The message goes to stderr. HelpFormatter prints the usage to stdout.
   */
  System.err.println(message)
  @Suppress("DEPRECATION")
  HelpFormatter().printHelp(
    "${UnattendedHostStarter.cliPrefix} ${UnattendedHostStarter.canonicalCommandName} [options] [/path/to/project [/path/to/project-link]]",
    options)
  /**
   * Exit code 1 for every usage error, including --help.
   */
  return CliResult(1, message)
}

/**
 * Prints the join link, the SSH links when given, and a warning line for each of [errors], in a frame.
 */
fun prettyPrintLinks(tcpLink: String, httpUrl: String?, gatewayUrl: String?, errors: List<String>) {
  // listOfNotNull drops absent links. The join link is always first, and the warnings come last.
  val lines = listOfNotNull("Join link: $tcpLink", httpUrl?.let { "Http link: $it" }, gatewayUrl?.let { "Gateway link: $it" }) +
              errors.map { "Warning: $it" }
  // Longest line plus 4, for the "* " prefix and two spare. A 20-character line gives 24 stars.
  val frame = "*".repeat(lines.maxOf { it.length } + 4)
  println((listOf(frame) + lines.map { "* $it" } + frame).joinToString("\n"))
}

/**
 * This machine's host name, for the SSH links.
 */
fun getSshHostAddress(): String {
  val hostName = try {
    InetAddress.getLocalHost().hostName
  }
  catch (e: UnknownHostException) {
    // Rethrown as IllegalStateException, the same type the blank check below throws.
    throw IllegalStateException("the host name of this machine is unknown: ${e.message}", e)
  }
  check(!hostName.isNullOrBlank()) { "the host name of this machine is unknown" }
  return hostName
}

/**
 * The current user's name, for the SSH links.
 */
fun getUserName(): String {
  // Null or blank fails with IllegalStateException rather than producing a link without a user.
  val userName = System.getProperty("user.name")
  check(!userName.isNullOrBlank()) { "user.name is not set" }
  return userName
}
