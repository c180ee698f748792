/*
 * Starts the IDE as an unattended remote-development host with a UI. premain and start run
 * UnattendedStarterUtil hooks before delegating to IdeStarter. openProjectIfNeeded fires the
 * frame-created event, sends the launch arguments through processExternalCommandLine, and exits
 * with the returned code on failure. processExternalCommandLine sets up unattended mode on a port
 * and address taken from the command line, logs and prints the direct link and, when a client
 * project path is given, HTTP and gateway links built from SSH details, and then either postpones
 * the welcome frame or opens the project. Every literal text comes from decryptString, which reads
 * a table unpacked once in the companion object and caches each result by slot.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ArgumentPacker
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.links.LinkRegistry
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.DefaultPortSpec
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths

/**
 * Subclasses can override legacyCommandName, getDefaultPort and onConnectionInitialized to change
 * the startup warning, the fallback port and what happens once the connection is up.
 */
open class UnattendedHostStarter : IdeStarter() {

  /**
   * When non-null, start logs a warning that embeds this name; the default is null, so nothing is
   * logged.
   */
  protected open val legacyCommandName: String? get() = null

  /**
   * Declared final so no subclass can switch the host to headless mode.
   */
  final override fun isHeadless(): Boolean = false

  /**
   * UnattendedStarterUtil.premain runs before the base premain, so its setup is already in place
   * when the base class does its own early work.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  /**
   * The order matters: first the legacy-name warning, then UnattendedStarterUtil.start with the
   * default port, arguments and cliOptions, and only then the base IdeStarter start.
   */
  override suspend fun start(args: List<String>) {
    val key = 9481651373566L
    if (legacyCommandName != null) {
      logger.warn(decryptString(-1636408950 - 17432, 1636408950 + 17310, key.toInt()) + legacyCommandName +
                  decryptString(-1636408950 - 17433, -1636408950 - 13473, key.toInt()))
    }

    UnattendedStarterUtil.start(getDefaultPort(), args, cliOptions)

    super.start(args)
  }

  /**
   * The launch command line is handled by the same processExternalCommandLine that serves external
   * commands, with a null current directory.
   */
  override suspend fun openProjectIfNeeded(args: List<String>,
                                           app: Application,
                                           coroutineScope: CoroutineScope,
                                           publisher: AppLifecycleListener) {
    val key = 7019757695373L
    span(decryptString(1781110230 + 4910, -1781110230 - -1878, key.toInt())) {
      publisher.appFrameCreated(args)
    }
    // The usage statistic is reported on a separate coroutine so it does not hold up argument
    // processing.
    coroutineScope.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    val result = processExternalCommandLine(args, currentDirectory = null)
    // The link is read and asserted non-null before the exit code is checked, so this throws if
    // unattended mode has no direct link, even after a failed run.
    val tcpLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
    if (result.exitCode == 0) {
      // Only exit code 0 counts as success; the hook receives the application lifetime, so
      // anything it starts ends with the application.
      onConnectionInitialized(application.lifetime, tcpLink)
    }
    val message = result.message
    if (message != null) {
      logger.info(message)
      println(message)
    }

    // The exit is posted with invokeLater so it runs after this call returns; the nonzero code,
    // for example 3 from a startup exception, becomes the process exit code.
    if (result.exitCode != 0) {
      application.invokeLater {
        application.exit(true, true, false, result.exitCode)
      }
    }
  }

  /**
   * Does nothing by default.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {}

  /**
   * Returning true lets later command invocations reuse processExternalCommandLine.
   */
  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * Used when no 'p' option is given, and also passed to UnattendedStarterUtil.start.
   */
  open fun getDefaultPort(): PortSpec = DefaultPortSpec

  /**
   * Returns a help error result for unparsable arguments or the help option. It returns a
   * CliResult with code 3 when setup, the lookup or project opening throws, and CliResult.OK
   * otherwise, including runs where no project is opened.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val key = 3580150697725L

    // Writes the message and the full stack trace to stderr between two marker lines, logs the
    // exception according to its kind, and returns exit code 3 carrying the same text.
    fun reportStartupException(e: Throwable): CliResult {
      val reportKey = 41380002809484L
      val errorMessageWithStack = decryptString(-2007074910 - 22893, -2007074910 - 9150, reportKey.toInt()) + e.message +
                                  decryptString(-2007074910 - 22894, 2007074910 + 3957, reportKey.toInt()) + e.stackTraceToString()
      System.err.println(decryptString(-2007074910 - 22891, 2007074910 + 28697, reportKey.toInt()))
      System.err.println(errorMessageWithStack)
      System.err.println(decryptString(-2007074910 - 22892, -2007074910 - 27464, reportKey.toInt()))

      logStartupException(e)

      return CliResult(3, errorMessageWithStack)
    }

    // A ParseException is turned into help output plus an error result instead of propagating.
    val parser = DefaultParser()
    val commandLine = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      return printHelpAndExitWithError(decryptString(-1852019100 - 22510, -1852019100 - 1628, key.toInt()), cliOptions)
    }

    if (commandLine.hasOption(decryptString(-1852019100 - 22509, -1852019100 - 9736, key.toInt()))) {
      return printHelpAndExitWithError(decryptString(-1852019100 - 22508, 1852019100 + 4614, key.toInt()), cliOptions)
    }

    logger.info(decryptString(-1852019100 - 22507, -1852019100 - 23669, key.toInt()))

    val unattendedModeManager = UnattendedModeManagerImpl.getInstance()

    // The 'p' value goes through toInt, so a non-numeric port throws NumberFormatException here,
    // before either try block. The address is null when 'l' is absent.
    val port = commandLine.getOptionValue('p')?.let { FixedPort(it.toInt()) } ?: getDefaultPort()
    val address = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // Collects messages about SSH values that were filled in automatically; all of them are handed
    // to prettyPrintLinks.
    val errors = mutableListOf<String>()

    // Each helper returns either the explicit option value with no error, or a derived fallback
    // together with a message.
    val sshHost = getSshLinkHost(commandLine)
    sshHost.error?.let { errors.add(it) }
    val sshUser = getSshLinkUser(commandLine)
    sshUser.error?.let { errors.add(it) }
    // When the SSH port option is missing, port 22 is used and a message is recorded as an error.
    // Otherwise the option is read again and parsed, and a non-numeric value throws from toInt.
    val sshPort = if (commandLine.getOptionValue(decryptString(-1852019100 - 22506, -1852019100 - 21978, key.toInt()))?.toInt() == null) {
      val message = decryptString(-1852019100 - 22505, -1852019100 - 2910, key.toInt())
      logger.trace(message)
      errors.add(message)
      22
    }
    else {
      commandLine.getOptionValue(decryptString(-1852019100 - 22504, 1852019100 + 13768, key.toInt()))?.toInt()!!
    }

    // The run is transient when the flag is set or there is at most one positional argument. For
    // example, positional args ["x"] give size 1, so the run is transient and no project is
    // opened.
    val transientUsage = commandLine.hasOption(decryptString(-1852019100 - 22503, 1852019100 + 22990, key.toInt())) ||
                         commandLine.args.size <= 1
    // More than three positional arguments raise IllegalStateException through error(). Index 0 is
    // not read here, index 1 is the client project path, and index 2 is the path stored on the
    // opened project.
    if (commandLine.args.size > 3) {
      error(decryptString(-1852019100 - 22502, 1852019100 + 5263, key.toInt()))
    }
    // Relative paths are resolved against the process working directory; a missing argument stays
    // null.
    val clientProjectPath = commandLine.args.getOrNull(1).ensureAbsolutePath()
    val projectPath = commandLine.args.getOrNull(2).ensureAbsolutePath()

    // All connection setup runs inside a telemetry span. The return inside the catch leaves
    // processExternalCommandLine itself, which the language allows only because use is inline.
    TelemetryManager.getTracer(RDCT).spanBuilder(decryptString(-1852019100 - 22531, -1852019100 - 16894, key.toInt())).use {
      val directHostConnectionDetails = try {
        // Any throwable from initUnattendedMode becomes exit code 3 before the pid or any link is
        // printed.
        unattendedModeManager.initUnattendedMode(address, port)
      }
      catch (e: Throwable) {
        return reportStartupException(e)
      }
      val pid = ProcessHandle.current().pid()
      // The process id goes to stdout as well as to the log.
      println(decryptString(-1852019100 - 22528, -1852019100 - 22932, key.toInt()) + pid)
      logger.info(decryptString(-1852019100 - 22527, -1852019100 - -3736, key.toInt()) + pid)
      logger.info(decryptString(-1852019100 - 22526, 1852019100 + 9920, key.toInt()) + directHostConnectionDetails.address.second)
      // A literal placeholder is logged in place of the value.
      logger.info(decryptString(-1852019100 - 22525, 1852019100 + 21169, key.toInt()) + "<redacted>")
      val jbclientTcpLink = unattendedModeManager.remoteDevDirectLink()!!
      logger.info(decryptString(-1852019100 - 22524, -1852019100 - 10396, key.toInt()) + jbclientTcpLink)

      val homePath = PathManager.getHomePath()
      logger.info(decryptString(-1852019100 - 22522, 1852019100 + 20550, key.toInt()) + homePath)
      // SSH-based links are built only when a client project path exists; the host, port and user
      // in them may be fallbacks that were recorded in errors.
      if (clientProjectPath != null) {
        logger.info(decryptString(-1852019100 - 22521, -1852019100 - 15425, key.toInt()) + clientProjectPath)
        val sshConnectionDetails = SshLinkConnectionDetails(
          homePath,
          clientProjectPath,
          sshHost.value,
          sshPort,
          sshUser.value
        )

        val httpUrl = RemoteDevProtocolUtil.createHttpUrl(sshConnectionDetails.toParams())
        logger.info(decryptString(-1852019100 - 22520, 1852019100 + 25617, key.toInt()) + httpUrl)
        val gatewayUrl = RemoteDevProtocolUtil.createGatewayUrl(sshConnectionDetails.toParams())
        logger.info(decryptString(-1852019100 - 22519, 1852019100 + 2174, key.toInt()) + gatewayUrl)

        // Both URLs are registered with LinkRegistry before they are printed.
        LinkRegistry.getInstance().registerLink(httpUrl, gatewayUrl)

        prettyPrintLinks(jbclientTcpLink, httpUrl, gatewayUrl, errors)
      }
      else {
        logger.info(decryptString(-1852019100 - 22518, 1852019100 + 15959, key.toInt()))
        prettyPrintLinks(jbclientTcpLink, null, null, errors)
      }
    }

    // Throwables from the reflective lookup, the dialog and project opening all end up in
    // reportStartupException.
    try {
      // The value is obtained through a reflectively resolved method and read as a boolean flag
      val arguments = ArgumentPacker.packArguments(decryptString(-1852019100 - 22517, -1852019100 - 3298, key.toInt()))
      val method = ArgumentPacker.findMethod(5483684363977810584L, key)
      val lookupResult = try {
        method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwraps the reflection wrapper so that the log and the result show the exception thrown
        // by the invoked method itself.
        throw e.targetException
      }
      // Only an explicit true from toBooleanWithNumerics shows the dialog; null or false skips it.
      // invokeAndWait blocks until the single-option dialog is closed.
      if (UnattendedModeManagerImpl.toBooleanWithNumerics(lookupResult) == true) {
        application.invokeAndWait {
          val dialogKey = 133672962542664L
          MessagesService.getInstance().showMessageDialog(
            project = null,
            message = decryptString(695326350 + (-16786).toChar().code, 695326350 + (-11196).toChar().code, dialogKey.toInt()),
            title = decryptString(695326350 + (-16783).toChar().code, 695326350 + (-2112).toChar().code, dialogKey.toInt()),
            options = arrayOf(decryptString(695326350 + (-16785).toChar().code, -695326350 + -(-8856).toChar().code, dialogKey.toInt())),
            icon = null,
            doNotAskOption = null,
          )
        }
      }

      // No project is opened in transient mode or without a client project path; the welcome frame
      // is postponed on the UI thread and the call still reports success.
      if (transientUsage || clientProjectPath == null) {
        application.invokeLater {
          LuxHostService.getInstance().postponeWelcomeFrameShowing()
        }
        return CliResult.OK
      }

      // Status renewal starts before the project opens. The path from positional argument 2, which
      // may be null, is stored as user data on the opened project.
      UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
      val project = unattendedModeManager.openProject(clientProjectPath)
      project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, projectPath)
      logger.info(decryptString(-1852019100 - 22548, 1852019100 + 5772, key.toInt()) + clientProjectPath +
                  decryptString(-1852019100 - 22547, -1852019100 - 11667, key.toInt()) + project.basePath)
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }

    return CliResult.OK
  }

  /**
   * An explicit option value wins. Otherwise getSshHostAddress supplies the host, and a message
   * recording the fallback is returned as the error. If that call throws, IllegalStateException is
   * logged as a warning and any other throwable as an error, a fixed default host is used, and the
   * message stays null, so nothing is added to errors.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val key = 72476347746677L
    var result: String? = commandLine.getOptionValue(decryptString(-1225373430 - 14125, 1225373430 + 610, key.toInt()))
    if (result != null) {
      return OptionWithError(result)
    }
    var message: String? = null
    try {
      result = getSshHostAddress()
      message = decryptString(-1225373430 - 14124, 1225373430 + 7568, key.toInt()) + result +
                decryptString(-1225373430 - 14123, -1225373430 - 9518, key.toInt())
      logger.trace(message)
    }
    catch (e: IllegalStateException) {
      logger.warn(decryptString(-1225373430 - 14138, -1225373430 - 6892, key.toInt()) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decryptString(-1225373430 - 14137, 1225373430 - 14061, key.toInt()), e)
    }
    return OptionWithError(result ?: decryptString(-1225373430 - 14136, -1225373430 - 6852, key.toInt()), message)
  }

  /**
   * Follows the same pattern as getSshLinkHost, with getUserName as the fallback source: explicit
   * option first, then a derived name plus a message, then a fixed default with no message if the
   * lookup throws.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val key = 119318301557329L
    var result: String? = commandLine.getOptionValue(
      decryptString(-184939770 - -(-28687).toChar().code, 184939770 - (-6320).toChar().code, key.toInt()))
    if (result != null) {
      return OptionWithError(result)
    }
    var message: String? = null
    try {
      result = getUserName()
      message = decryptString(-184939770 - -(-28694).toChar().code, 184939770 - (-29495).toChar().code, key.toInt()) + result +
                decryptString(-184939770 - -(-28693).toChar().code, 184939770 - (-15717).toChar().code, key.toInt())
      logger.trace(message)
    }
    catch (e: IllegalStateException) {
      logger.warn(decryptString(-184939770 - -(-28692).toChar().code, 184939770 - (-29555).toChar().code, key.toInt()) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decryptString(-184939770 - -(-28691).toChar().code, -184939770 - -(-23793).toChar().code, key.toInt()), e)
    }
    return OptionWithError(result ?: decryptString(-184939770 - -(-28698).toChar().code, 184939770 - 32464, key.toInt()), message)
  }

  /**
   * ProcessCanceledException and ControlFlowException are control-flow signals, so only a fixed
   * message is logged for them, without the throwable. Anything else is logged with its stack
   * trace.
   */
  private fun logStartupException(t: Throwable) {
    val key = 119573054401900L
    if (t is ProcessCanceledException) {
      logger.error(decryptString(1164950160 - (-15168).toChar().code, 1164819090 + (-10173).toChar().code, key.toInt()))
    }
    else if (t is ControlFlowException) {
      logger.error(decryptString(1164950160 - (-15171).toChar().code, 1164950160 - (-5000).toChar().code, key.toInt()))
    }
    else {
      logger.error(decryptString(1164950160 - (-15170).toChar().code, -1164819090 + -(-12648).toChar().code, key.toInt()), t)
    }
  }

  /**
   * The property order matters: packedMaskKeys and substitutionTable must be set before
   * encodedStrings, and decodedStrings before cliPrefix and canonicalCommandName call
   * decryptString. Moving one of them later would leave a null field during class initialisation.
   */
  companion object {
    private val packedMaskKeys = intArrayOf(123, 35, 110, 101, 12, 42, 122)

    private val substitutionTable = intArrayOf(
      194, 29, 170, 7, 9, 167, 251, 141, 133, 8, 238, 19, 98, 99, 72, 42,
      3, 236, 56, 57, 79, 110, 150, 4, 49, 109, 128, 1, 237, 145, 114, 199,
      27, 45, 23, 30, 46, 100, 40, 136, 37, 235, 88, 90, 28, 47, 234, 84,
      93, 190, 165, 222, 70, 139, 182, 75, 134, 171, 226, 204, 223, 175, 233, 104,
      212, 253, 20, 95, 62, 157, 11, 202, 197, 34, 80, 187, 71, 63, 198, 69,
      137, 41, 188, 130, 163, 115, 218, 125, 31, 189, 162, 92, 10, 116, 193, 249,
      5, 122, 201, 241, 183, 108, 24, 240, 18, 245, 17, 118, 94, 248, 181, 192,
      87, 97, 246, 64, 61, 32, 149, 244, 148, 242, 143, 140, 124, 119, 144, 52,
      76, 123, 168, 85, 113, 173, 252, 177, 146, 50, 77, 129, 225, 213, 6, 250,
      59, 254, 107, 239, 44, 158, 169, 82, 132, 243, 117, 209, 196, 35, 210, 73,
      142, 155, 174, 208, 164, 106, 55, 112, 184, 101, 153, 78, 39, 191, 216, 74,
      156, 224, 26, 227, 25, 83, 48, 206, 154, 53, 166, 160, 131, 178, 126, 152,
      205, 81, 16, 185, 2, 172, 200, 221, 255, 121, 195, 58, 186, 180, 176, 228,
      203, 211, 89, 159, 151, 161, 22, 179, 15, 21, 60, 38, 232, 229, 36, 14,
      231, 65, 0, 33, 207, 103, 102, 105, 219, 54, 111, 67, 120, 86, 66, 51,
      247, 13, 230, 68, 138, 43, 91, 127, 12, 147, 220, 217, 96, 135, 214, 215
    )

    /**
     * Unpacked once when the companion initialises; holds the still-encoded entries, indexed by
     * slot.
     */
    private val encodedStrings: Array<String?> = unpackStrings()

    /**
     * A cache that runs parallel to encodedStrings; each slot is decoded only on its first
     * request. Its size matches the array in unpackStrings, so every slot must be below 62.
     */
    private val decodedStrings = arrayOfNulls<String>(62)

    @JvmField
    val cliPrefix: String = decryptString(856186356, -856174791, 109020011038021L.toInt())

    @JvmField
    val canonicalCommandName: String = decryptString(856186357, -856172395, 109020011038021L.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * Built once and shared by start, UnattendedStarterUtil.start and the command-line parser.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    /**
     * Paths are resolved against the current working directory; null passes through unchanged.
     */
    private fun String?.ensureAbsolutePath(): String? = this?.let { Paths.get(it).toAbsolutePath().toString() }

    // Each packed block stores its entries as a length char followed by that many masked chars;
    // the first entry's length is given separately.
    private fun unpackStrings(): Array<String?> {
      // Entries from both blocks go into one array in order, so the second block's entries take
      // the slots after the first block's.
      val strings = arrayOfNulls<String>(62)
      var count = 0
      // Each triple holds the packed text, the first entry's length and a mask base. Char j of an
      // entry is XORed with maskBase xor packedMaskKeys[j % 7], so the key repeats every seven
      // chars; for example, j = 8 uses key index 1.
      for ((packed, firstLength, maskBase) in listOf(Triple("@\u0018U^\u0009\u000f\u0084rªú©Y\\\\\"Óþ\u0005]Ñ\u0080Tb\u0089\u0082»í^º¿\u000aêH\u001fåñ¸Ðt\u009dgbiì¢\u009fù}À\u0000\u001ao\u0093\u0005ù\u00ad;QÜº®(\u0096=\u00a0ð\u0084U¬4\u0082Ê\u009bb&Ô÷\u0000\u001eo'.ó\u0004\u0008*\u008fvoy\u0017ÜcXWZrÑ=\u0096å<C\u001b\u009b\u008fò¦6\u0004u\u0085rÜ\u000eST\u0092æ\u0086\u0082¾÷Ó\u0011\u0007\u008aÊà \u0087«,w½'°*5½(\u0081Ôà<;\u0017\u000e½)OöÎ\u009f¡ êÂ7«%V\u000dn\u0009mÄ±+\u0096\u00a0ä·®ïq%oåIp\u000d\u0017\u0082þô\u0099\u001cB¢,i\u009fqrC\u0001ç£inØ=\u0081\u0013Ì\u008eQS[P\u0013^£\u000d\u007f\u0017O\u0007õS\u001e¯õV\u008cÓ5\u0009\u001bW-m\u008e5\u0086fÕMGÊ\u008c.kÒì\u0084¦rWqñçjê%Xqd\u0019:\"\u0080\u008c¸©¦6å\u0017T¡ÉM4UîPB\u001dmlÏ\\f·\u001dP\u0003ßyzÌ\u000a#\u0081?*_Áï\u0006A\u009f¹\u009b\u000d·Ã\u0093ï\$^Ô\u0093\u0090\u0000\u0000\u0014\u0013\u0089\u000d3\u008d«\u000a2?\u001fÛvb÷P{Lð±\u009b\u0000\u0000\u000c|)o¯\u001fÛv¬\" Ëý\u000c\u009b\u0090\u0093\u0098\u0080=\u0085p\\»\u0004\u008e\u0013>(¤àùÚ°|\u008dÙ\u0080dàp½º\u0094\u0084]\u0012á\u0093¬KFûZóf\u0081»ònàÀÌ>Ï\u000b¹.\u0088ü`\u0002n%Zè¸\u0000\u000b_P\u00128·ì\u009c}\u000eºQ\u000ep¬î\u0016/Ôw_Ü{D_\u001a\u0081\u000bC\u0090\u0088MÞé¹X\u00a0Gç\u000e{ja°´ìY\u001a©ÛoA&!3\u008bA\u0003\u000f#¢\u001dY_C\u0011÷5Ûi\u0019ô¡ï\u001c\u009f\u0094j\u0091}¤\u0007Ì{8\u0097\u009fh\u008eò\u001d\u009a ®\u000d Å9¢k×\u0012õÐ|<!iw·¶\u008c;çG£t\$!\u00012UjÒ^Ã~Ìº]\u000aG\u001d0\u0019ýh\u0081A\u0004\u000fj\u001c[FÒ]\u009cÙ}ÿ,\u000d\u00933·\u0010æÏDÁ±°\u001e¹&Ê,õ\u0092\u009b\u009d\u0011\u0000\u0000\u0000\u000d\u000b\u009eÁ6\$u\$k²ÖdÙ(\u001cù\u0017\u009b.OÜÐ\u0087\u009f¶q§\u000f\u0090Ü\u0008Ç\u0080\u0095_=h2\u0017³\u0012ìã\u0009 >{E\u001e\u0092»\u0006¶\u001ff2h\u008a1H\u001f\u0015fî\\©úÖbÀ\u0001\u008c;n\u0009»5*×\u0005\u0006®í\u009e\u00a0\$ûg5jý½Û\u00113þ\u0092\u000b\u00ad\u000fÃõ%Ïä\u0005\u009e\u0087H¦#\u008d©ÛE´\u000cZ½R\u008eV\u0009ç@«>\u0003°Áêv\u000d{\u007fÏ\u000aåò\u001c\u009bµÕ\u0098\u0011.\u001ciÇ\u00894\u0010\u0083\u0093õ#>æ¶ý²\u0082L\u000c\u0008ìN\u0012J×S\u000f\u009a{ò\u0009\u000f2\u009eÄ¢¢,\u0000D\u001fqÛ\u008a·pó\u009fû¢õÄÊéº\u0000MM=²X8}\u0013ò\u0013\u001e\u009eÍþòÂ ¡æ\u0006(ôÒX,ø\u008a,\u0005K#\u000bxát\u0008_\u0093MU9åE\u009f\u009e-<Î=\u0004KÊ\u0002ã(á\u0003Rðã\u0006éý¼õÖ\u0006NcÊTÇI\u001bFÅr|\u0013c>´\u0013u\u009f\u0091KY~e\u000bÒ×#j+8\u00adi%\u0084¼\u0005ª!\u001fe[8È\u0004!\u001eç \u0093¢È\u0090DþÔ\u0007N\u00034_>\u008aßN×ù\u0094£Ë\u0089ME\"a\$B\u0014á\u009a©n´\u0087×HnªÎmGn\u000b¢Çî<\u0080kLµ]DV\u009e>ç\u0010%Dwæ~u×;Çæ²\u009dî'~ç÷b=¯ÈF¶³\"\u0082Ôë)ÜG¿m\u009ewÅ\u0002Ú\u0001\u0000", 4, 22), Triple("¤¹JéWdÎmjs\u008e\u0018E>=îE4¸º\u001cÜ\u0013\u0089\u0009zÆWèA3\u001bY¸±ö\u0085\u0000n\u001e\u0094çs*\u0001ÕþdÁÕ\u001c[0µØ¨B1©\u0095ëlcÔH{º±\u0089(h!ì\u0097C,vÜêzî\u0091\u0003,9¡\u0008\u00ad\u009b\u0089üBõú>LFn\u000añC\u0081ºÐ÷\u0084]\u0084\u0014\u008dhqÒÆ\u000c=¬\\\u0002`r£FÊ\u001d\u001a¾T>\u0008Ì~Ø\"Ap}6¿íÁ~¼o_î\u0009nÌE¡ÐÏEZ<¦\u009eG|+º\u0083«7\u00a0±V¨÷\u0011!\u0017?TëUp³W½¿t\"ã\u001cn*Â\u0092\u009chßÅ\u008fZ\u0000\u0011Fÿà \u0011\u001dvH7î{¯|\u0019vn}\u0003X\u001a ", 43, 27))) {
        var length = firstLength
        // Position starts at -1 so the increment at the top of the loop gives 0 for the first
        // entry, which has no length char; later increments step past each length char.
        var position = -1
        while (true) {
          position++
          val chars = packed.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (maskBase xor packedMaskKeys[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += length
          // The loop stops once the position after an entry reaches the end of the block;
          // otherwise the char at that position is the next entry's length.
          if (position >= packed.length) break
          length = packed[position].code
        }
      }
      return strings
    }

    /**
     * The slot is index xor key xor 0x588d, cut to 16 bits. The entry's first char picks a shift
     * from substitutionTable, and two masks start from the low and second bytes of seed xor key
     * minus that shift, wrapped into 0..255. For example, a low byte of 10 with a shift of 30
     * gives -20, which wraps to 236.
     */
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0x588d) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = substitutionTable[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenMask = (mixed and 0xff) - shift
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) {
          oddMask += 256
        }
        // Even and odd positions use separate masks. After each char is decoded, its mask is
        // rotated right by three bits within the byte and XORed with the decoded char, so each
        // char depends on the earlier ones of the same parity. For example, mask 1 rotates to 32
        // before the XOR.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenMask).toChar()
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The result is interned and cached, so later calls for the same slot return the same
        // instance without decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
