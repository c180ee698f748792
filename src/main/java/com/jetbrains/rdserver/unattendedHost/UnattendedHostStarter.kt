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

open class UnattendedHostStarter : IdeStarter() {

  protected open val legacyCommandName: String? get() = null

  final override fun isHeadless(): Boolean = false

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    val key = 9481651373566L
    if (legacyCommandName != null) {
      logger.warn(decryptString(-1636408950 - 17432, 1636408950 + 17310, key.toInt()) + legacyCommandName +
                  decryptString(-1636408950 - 17433, -1636408950 - 13473, key.toInt()))
    }

    UnattendedStarterUtil.start(getDefaultPort(), args, cliOptions)

    super.start(args)
  }

  override suspend fun openProjectIfNeeded(args: List<String>,
                                           app: Application,
                                           coroutineScope: CoroutineScope,
                                           publisher: AppLifecycleListener) {
    val key = 7019757695373L
    span(decryptString(1781110230 + 4910, -1781110230 - -1878, key.toInt())) {
      publisher.appFrameCreated(args)
    }
    coroutineScope.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    val currentDirectory = null
    val result = processExternalCommandLine(args, currentDirectory)
    val tcpLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
    if (result.exitCode == 0) {
      onConnectionInitialized(application.lifetime, tcpLink)
    }
    val message = result.message
    if (message != null) {
      logger.info(message)
      println(message)
    }

    if (result.exitCode != 0) {
      application.invokeLater {
        application.exit(true, true, false)
      }
    }
  }

  /**
   * Does nothing by default.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {}

  override fun canProcessExternalCommandLine(): Boolean = true

  open fun getDefaultPort(): PortSpec = DefaultPortSpec

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val key = 3580150697725L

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

    val parser = DefaultParser()
    val cliResult = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      return printHelpAndExitWithError(decryptString(-1852019100 - 22510, -1852019100 - 1628, key.toInt()), cliOptions)
    }

    if (cliResult.hasOption(decryptString(-1852019100 - 22509, -1852019100 - 9736, key.toInt()))) {
      return printHelpAndExitWithError(decryptString(-1852019100 - 22508, 1852019100 + 4614, key.toInt()), cliOptions)
    }

    logger.info(decryptString(-1852019100 - 22507, -1852019100 - 23669, key.toInt()))

    val unattendedModeManager = UnattendedModeManagerImpl.getInstance()

    val port = cliResult.getOptionValue('p')?.let { FixedPort(it.toInt()) } ?: getDefaultPort()
    val address = cliResult.getOptionValue('l')?.let { InetAddress.getByName(it) }

    val errors = mutableListOf<String>()

    val sshHost = getSshLinkHost(cliResult)
    sshHost.error?.let { errors.add(it) }
    val sshUser = getSshLinkUser(cliResult)
    sshUser.error?.let { errors.add(it) }
    val sshPort = if (cliResult.getOptionValue(decryptString(-1852019100 - 22506, -1852019100 - 21978, key.toInt()))?.toInt() == null) {
      val message = decryptString(-1852019100 - 22505, -1852019100 - 2910, key.toInt())
      logger.trace(message)
      errors.add(message)
      22
    }
    else {
      cliResult.getOptionValue(decryptString(-1852019100 - 22504, 1852019100 + 13768, key.toInt()))?.toInt()!!
    }

    val transientUsage = cliResult.hasOption(decryptString(-1852019100 - 22503, 1852019100 + 22990, key.toInt())) ||
                         cliResult.args.size <= 1
    if (cliResult.args.size > 3) {
      error(decryptString(-1852019100 - 22502, 1852019100 + 5263, key.toInt()))
    }
    val clientProjectPath = cliResult.args.getOrNull(1).ensureAbsolutePath()
    val projectPath = cliResult.args.getOrNull(2).ensureAbsolutePath()

    TelemetryManager.getTracer(RDCT).spanBuilder(decryptString(-1852019100 - 22531, -1852019100 - 16894, key.toInt())).use {
      val directHostConnectionDetails = try {
        unattendedModeManager.initUnattendedMode(address, port)
      }
      catch (e: Throwable) {
        return reportStartupException(e)
      }
      val pid = ProcessHandle.current().pid()
      println(decryptString(-1852019100 - 22528, -1852019100 - 22932, key.toInt()) + pid)
      logger.info(decryptString(-1852019100 - 22527, -1852019100 - -3736, key.toInt()) + pid)
      logger.info(decryptString(-1852019100 - 22526, 1852019100 + 9920, key.toInt()) + directHostConnectionDetails.address.second)
      logger.info(decryptString(-1852019100 - 22525, 1852019100 + 21169, key.toInt()) + "<redacted>")
      val jbclientTcpLink = unattendedModeManager.remoteDevDirectLink()!!
      logger.info(decryptString(-1852019100 - 22524, -1852019100 - 10396, key.toInt()) + jbclientTcpLink)

      val fuleHostAddress = PathManager.getHomePath()
      logger.info(decryptString(-1852019100 - 22522, 1852019100 + 20550, key.toInt()) + fuleHostAddress)
      if (clientProjectPath != null) {
        logger.info(decryptString(-1852019100 - 22521, -1852019100 - 15425, key.toInt()) + clientProjectPath)
        val sshConnectionDetails = SshLinkConnectionDetails(
          fuleHostAddress,
          clientProjectPath,
          sshHost.value,
          sshPort,
          sshUser.value
        )

        val httpUrl = RemoteDevProtocolUtil.createHttpUrl(sshConnectionDetails.toParams())
        logger.info(decryptString(-1852019100 - 22520, 1852019100 + 25617, key.toInt()) + httpUrl)
        val gatewayUrl = RemoteDevProtocolUtil.createGatewayUrl(sshConnectionDetails.toParams())
        logger.info(decryptString(-1852019100 - 22519, 1852019100 + 2174, key.toInt()) + gatewayUrl)

        LinkRegistry.getInstance().registerLink(httpUrl, gatewayUrl)

        prettyPrintLinks(jbclientTcpLink, httpUrl, gatewayUrl, errors)
      }
      else {
        logger.info(decryptString(-1852019100 - 22518, 1852019100 + 15959, key.toInt()))
        prettyPrintLinks(jbclientTcpLink, null, null, errors)
      }
    }

    try {
      // The value is obtained through a reflectively resolved method and read as a boolean flag
      val arguments = ArgumentPacker.packArguments(decryptString(-1852019100 - 22517, -1852019100 - 3298, key.toInt()))
      val method = ArgumentPacker.findMethod(5483684363977810584L, key)
      val lookupResult = try {
        method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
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

      if (transientUsage || clientProjectPath == null) {
        application.invokeLater {
          LuxHostService.getInstance().postponeWelcomeFrameShowing()
        }
        return CliResult.OK
      }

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

  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val key = 72476347746677L
    var result: String? = cliResult.getOptionValue(decryptString(-1225373430 - 14125, 1225373430 + 610, key.toInt()))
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

  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val key = 119318301557329L
    var result: String? = cliResult.getOptionValue(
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

    private val encodedStrings: Array<String?> = unpackStrings()

    private val decodedStrings = arrayOfNulls<String>(62)

    @JvmField
    val cliPrefix: String = decryptString(856186356, -856174791, 109020011038021L.toInt())

    @JvmField
    val canonicalCommandName: String = decryptString(856186357, -856172395, 109020011038021L.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    private fun String?.ensureAbsolutePath(): String? = this?.let { Paths.get(it).toAbsolutePath().toString() }

    // Each packed block stores its entries as a length char followed by that many masked chars;
    // the first entry's length is given separately.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(62)
      var count = 0
      for ((packed, firstLength, maskBase) in listOf(Triple("", 4, 22), Triple("", 43, 27))) {
        var length = firstLength
        var position = -1
        while (true) {
          position++
          val chars = packed.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (maskBase xor packedMaskKeys[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += length
          if (position >= packed.length) break
          length = packed[position].code
        }
      }
      return strings
    }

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
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
