/*
 * Backs one row of the port forwarding control center table: ForwardedPortUiData keeps reactive
 * properties for a single forwarded port, and subclasses supply the prefixes, port value
 * properties and column controls. asLineInTable builds the row controls and maps each requested
 * column to one of them. createLocalPortWithUrl subscribes to status, port and read-only changes
 * and swaps the grid's single element between a link, a local port text box and an error label.
 * Both port text boxes feed their validation results into hasError. The companion unpacks its
 * string tables once at class initialisation and decodes each entry the first time it is asked
 * for, then caches it.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState.Assigned
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState.FailedToAssign
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState.NotAssigned
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.controllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.ARROW_TEXT
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.STATUS
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus.Error
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus.Pending
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus.Success
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import org.jetbrains.annotations.Nls
import javax.swing.Icon

/**
 * Every subscription made in init, by the name and description lifetimes and by the links and
 * Pending text boxes uses the constructor lifetime, so all of them end together when it
 * terminates.
 */
abstract class ForwardedPortUiData(val lifetime: Lifetime, forwardedPort: ForwardedPort? = null) {

  /**
   * Stays null until a port is attached; replacing a non-null port triggers reset from init, and
   * every change re-renders the local port grid.
   */
  val forwardedPortProperty = Property(forwardedPort)

  /**
   * Carries both the status and the icon; a status change makes createLocalPortWithUrl call reset
   * and re-render the grid.
   */
  val statusProperty = PortForwardingStatusProperty()
  /**
   * Backs the remote port text box built in asLineInTable; its text becomes the tail of a direct
   * port link target.
   */
  internal val remotePortValueProperty = Property("")
  /**
   * Backs the local port text box shown while Pending, receives the exposed URL in
   * updateRowAsExposed, and is used as the link text.
   */
  @Nls
  internal val localPortValueProperty = Property("")
  /**
   * Two-way: updateNameProperty writes user edits back into the current port's presentation name.
   */
  val nameProperty: IProperty<String> = Property("")
  /**
   * Once true, createLocalPortWithUrl disables the whole row.
   */
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)
  val descriptionProperty: IProperty<String> = Property("")
  /**
   * Flows into the status icon tooltip in asLineInTable.
   */
  val tooltipProperty = Property("")
  /**
   * Written by the validation results of both port text boxes, so the most recent result from
   * either box decides its value.
   */
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)
  /**
   * Each next() ends the previous lifetime, so only the latest name subscription writes back, and
   * only into the port that is current now.
   */
  private val nameLifetimes = SequentialLifetimes(lifetime)
  private val descriptionLifetimes = SequentialLifetimes(lifetime)

  /**
   * Read-only view of myHasError for code outside the class.
   */
  val hasError: IOptPropertyView<Boolean>
    get() = myHasError

  init {
    // The previous value is optional and is empty on the first delivery, so reset runs only when a
    // non-null port is replaced, not on the initial value or on the first change away from null.
    forwardedPortProperty.adviseWithPrev(lifetime) { prevData, _ ->
      if (prevData.asNullable != null) {
        reset()
      }
    }
  }

  /**
   * The members below define what each subclass contributes to the row: its prefixes, its port
   * value properties and its controls for the target and counterpart columns.
   */
  abstract val name: String

  abstract val targetPortPrefix: String
  /**
   * Filled by reset with the port's target port number as a decimal string.
   */
  abstract val targetPortValueProperty: IProperty<String>

  abstract val counterpartPortPrefix: String
  /**
   * Set by updateStateDependentData to the actual port number once the socket is Assigned.
   */
  abstract val counterpartPortValueProperty: IProperty<String>

  abstract val isReadOnly: Boolean

  /**
   * Receives the local grid and the remote text box so the subclass can decide which of the two
   * belongs in the target column.
   */
  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  /**
   * Gets the same two instances as getTargetPortControl, so the subclass picks the one the target
   * column did not use.
   */
  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  /**
   * The port the subclass wants forwarded, or null when there is none.
   */
  abstract fun getPortToForwardOrNull(): Int?

  abstract fun getPreferedServerSocketPortNumberOrNull(): Int?

  fun reset() {
    // With no port attached, reset returns without touching anything; otherwise it refreshes
    // target, name and description in that order and calls onReset last, so the subclass sees the
    // refreshed values.
    forwardedPortProperty.value?.apply {
      updateTargetPortValueProperty(this)
      updateNameProperty(this)
      updateDescriptionProperty(this)
      onReset(this)
    } ?: return
  }

  /**
   * Hook that runs at the end of every reset that has a port.
   */
  abstract fun onReset(forwardedPort: ForwardedPort)

  /**
   * Builds fresh controls on every call and ties their subscriptions to the lifetime passed in.
   * The result follows the iteration order of columns, one control per column, and a null set
   * gives an empty list.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    // The icon follows statusProperty.icon, and its tooltip follows tooltipProperty through
    // flowInto on the next line.
    val statusIcon = icon(lifetime, statusProperty.icon)
    tooltipProperty.flowInto(lifetime, statusIcon.tooltip)
    val nameText = textBox(nameProperty, lifetime)
    // Lowercases the prefix and capitalises only its first letter, for example "TARGET PORT"
    // becomes "Target port", then shows it in gray with margins 20, 0, 20, 0.
    val rightPortConnector = targetPortPrefix
      .lowercase()
      .replaceFirstChar { it.titlecaseChar() }
      .let { capitalizedName ->
        richText(capitalizedName.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(
          BeMarginsBuilder.margin(20, 0, 20, 0)
        )
      }
    // Unlike the target prefix, the counterpart prefix is lowercased fully with no capital, for
    // example "LOCAL" becomes "local".
    val leftPortConnector =
      richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(
        BeMarginsBuilder.margin(
          20, 0, 20, 0)
      )
    // Fills the ARROW_TEXT column with empty gray text.
    val emptyText = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))

    // Created before the grid because the grid's status handlers enable and disable this box.
    val remotePortTbx = createRemotePortTextBox(lifetime, remotePortValueProperty)
    val localPortUrlGrid = createLocalPortWithUrl(lifetime, remotePortTbx, nameText)

    // Both subclass controls receive the same grid and text box instances.
    val targetPortValue = getTargetPortControl(localPortUrlGrid, remotePortTbx)
    val counterpartPortValue = getCounterpartPortControl(localPortUrlGrid, remotePortTbx)

    // Each enum entry is handled, so every column in the set yields exactly one control.
    return columns?.map { column ->
      when (column) {
        STATUS -> statusIcon
        TARGET_PORT_PREFIX_TEXT -> rightPortConnector
        TARGET_PORT_VALUE -> targetPortValue
        ARROW_TEXT -> emptyText
        COUNTERPART_PORT_PREFIX_TEXT -> leftPortConnector
        COUNTERPART_PORT_VALUE -> counterpartPortValue
        PortForwardingBackendControlCenterColumns.NAME -> nameText
      }
    }
    ?: emptyList()
  }

  /**
   * Maps a socket state to a row status. Only Assigned writes the counterpart port, for example
   * Assigned with port 8081 sets "8081" and gives Success. Setting the status then runs the
   * createLocalPortWithUrl handler, which resets and re-renders the row.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val status =
      when (newState) {
        is Assigned -> {
          val actualLocalPortNumber = newState.port

          counterpartPortValueProperty.set(actualLocalPortNumber.toString())
          Success
        }

        is FailedToAssign -> {
          // The failure reason travels inside the Error status.
          Error(newState.reason)
        }

        is NotAssigned -> {
          Pending
        }
      }

    // Set last, after the counterpart value, so the re-render triggered by this set sees the new
    // port number.
    this.statusProperty.status.set(status)
  }

  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    // Stored as a decimal string, for example port 3000 becomes "3000".
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }

  private fun updateNameProperty(forwardedPort: ForwardedPort) {
    // Ending the old subscription first keeps edits from reaching a port that was replaced.
    val nameLifetime = nameLifetimes.next()
    nameProperty.set(forwardedPort.presentation.name ?: "")
    // rd's advise also delivers the current value at once, so a null presentation name is written
    // back as an empty string.
    nameProperty.advise(nameLifetime) { newName -> forwardedPort.presentation.name = newName }
  }

  private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
    // Same pattern as the name: the previous description subscription ends first, and the new one
    // writes edits into the current port only.
    val descriptionLifetime = descriptionLifetimes.next()
    descriptionProperty.set(forwardedPort.presentation.description ?: "")
    descriptionProperty.advise(descriptionLifetime) { newDescription -> forwardedPort.presentation.description = newDescription }
  }

  /**
   * Copies sourcePortProperty into portToUpdateProperty only when it parses to a number inside
   * validPortsRange, otherwise it writes "". For example "8080" is copied when 8080 is in range,
   * while "abc" clears the target.
   */
  protected fun advisePortValueUpdate(
    lifetime: Lifetime,
    sourcePortProperty: IProperty<String>,
    portToUpdateProperty: IProperty<String>,
  ) {
    sourcePortProperty.advise(lifetime) { newPortValue ->
      val portNumber = newPortValue.toIntOrNull()
      portToUpdateProperty.set(if (portNumber != null && isPortNumberValid(portNumber)) newPortValue else "")
    }
  }

  /**
   * Returns the parsed number only if it lies in validPortsRange, otherwise null, and logs each
   * step at debug level with prefixes taken from the packed string table.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val portNumber = portString.toIntOrNull()
    // The debug lambda runs only when debug logging is enabled, so the table lookup is deferred
    // until then.
    logger.debug { decryptString(-1757962631, -1757945009, 93787442876175L.toInt()) + portNumber }
    if (portNumber == null) {
      // An unparsable string, including "", ends here with null.
      logger.debug { decryptString(-1757962626, -1757967478, 93787442876175L.toInt()) + portString }
      return null
    }
    val isValid = isPortNumberValid(portNumber)
    logger.debug {
      decryptString(-1757962625, -1757966114, 93787442876175L.toInt()) + portString +
      decryptString(-1757962628, 1757958329, 93787442876175L.toInt()) + isValid
    }
    if (!isValid) {
      return null
    }
    logger.debug { decryptString(-1757962627, 1757946604, 93787442876175L.toInt()) + portNumber }
    return portNumber
  }

  private fun createLocalUrlLink(
    lifetime: Lifetime,
    forwardedPort: ForwardedPort,
    localPortValue: String,
    remotePortValue: String,
  ): BeLink {
    // A per-client reversed port gets a link that sends a request over the protocol; any other
    // port gets a direct link.
    return if (forwardedPort.configuration.isPerClientReversedForwardedPort) {
      createReversePortLocalUrlLink(lifetime, localPortValue)
    }
    else {
      createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)
    }
  }

  private fun createDirectPortLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String): BeLink =
    link(localPortValue, lifetime, decryptString(442270701, 442272221, 43727504315008L.toInt()) + remotePortValue)

  private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String): BeLink {
    // Clicking fires openUrlInBrowser on the controller session's protocol model with a
    // packed-table prefix plus the local port, instead of opening a fixed link target.
    return link(localPortValue, lifetime) {
      application.controllerSession.protocol.portForwardingModel.openUrlInBrowser
        .fire(decryptString(-922959513, 922963352, 31167654711297L.toInt()) + localPortValue)
    }
  }

  private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox {
    // The rule comes from the open getRemotePortTextBoxValidator, so a subclass override changes
    // how this box validates.
    val validationRule = getRemotePortTextBoxValidator()
    val portTextBox = textBox(portProperty, lifetime)
    val result = portTextBox.withValidationRule(lifetime, validationRule)
    // Every validation result overwrites myHasError, so any state other than validationPassed
    // marks the row as having an error.
    result.validationResult.advise(lifetime) {
      myHasError.set(it.state != ValidationStates.validationPassed)
    }
    return result
  }

  protected fun createLocalPortWithUrl(lifetime: Lifetime, remotePortValueTextBox: BeTextBox, nameTextBox: BeTextBox): BeGrid {
    // Starts empty; the handlers below put exactly one element into it at a time.
    val imageWithUrlGrid = horizontalGrid {}

    // rd's advise delivers the current status at once, so the grid is filled immediately. reset
    // runs first so the property values the render reads belong to the current port.
    statusProperty.status.advise(lifetime) { status ->
      reset()
      updatePortStatus(status, remotePortValueTextBox, imageWithUrlGrid)
    }

    forwardedPortProperty.advise(lifetime) { forwardedPort ->
      if (forwardedPort != null && forwardedPort.configuration.isExposedPort) {
        updateRowAsExposed(forwardedPort.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, imageWithUrlGrid)
      }
      else {
        updatePortStatus(statusProperty.status.value, remotePortValueTextBox, imageWithUrlGrid)
      }
    }

    // Runs when the property becomes true and disables the row through updateRowAsReadonly.
    isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, imageWithUrlGrid, nameTextBox)
    }

    return imageWithUrlGrid
  }

  protected fun validatePortString(portString: String): ValidationCheckResult {
    // Three outcomes: a number outside validPortsRange gives an error that names the number and
    // the range, a number in range passes, and a non-number, including "", gives a generic error.
    // Both message keys come from the packed string table.
    return portString.toIntOrNull().let {
      if (it != null) {
        if (!isPortNumberValid(it)) {
          ValidationCheckResult(
            PlatformSplitBundle.message(decryptString(408020910 - 13326, -408020910 - 4160, 123966049067720L.toInt()), it,
                                        PortForwardingConfiguration.validPortsRange.toString()),
            states = ValidationStates.validationError)
        }
        else {
          ValidationCheckResult(states = ValidationStates.validationPassed)
        }
      }
      else {
        ValidationCheckResult(SplitBackendBundle.message(decryptString(408020910 - 13325, 408020910 - 8131, 123966049067720L.toInt())),
                              states = ValidationStates.validationError)
      }
    }

  }

  /**
   * A blank local port passes, so the field may stay empty. Otherwise the format and range check
   * runs first, then a duplicate check against the frontend side of the other ports.
   */
  open fun getLocalPortTextBoxValidator(): (String) -> ValidationCheckResult = { newPortValue ->
    if (newPortValue.isBlank()) {
      ValidationCheckResult(states = ValidationStates.validationPassed)
    }
    else {
      val localPortValidation = validatePortString(newPortValue)
      if (localPortValidation.states != ValidationStates.validationPassed) {
        localPortValidation
      }
      else {
        val localPort = newPortValue.toIntOrNull()
        if (localPort == null) {
          ValidationCheckResult(SplitBackendBundle.message(decryptString(-1957530450 - -15649, -1957530450 - -31550, 27086401216659L.toInt())),
                                states = ValidationStates.validationError)
        }
        else if (isFrontendPortAlreadyForwarded(localPort)) {
          ValidationCheckResult(SplitBackendBundle.message(decryptString(-1957530450 - -15646, -1957530450 - -30413, 27086401216659L.toInt())),
                                states = ValidationStates.validationError)
        }
        else {
          ValidationCheckResult(states = ValidationStates.validationPassed)
        }
      }
    }
  }

  /**
   * There is no blank exemption here, so an empty remote port fails in validatePortString.
   */
  open fun getRemotePortTextBoxValidator(): (String) -> ValidationCheckResult = { newRemotePort ->
    val remotePortValidation = validatePortString(newRemotePort)
    if (remotePortValidation.states != ValidationStates.validationPassed) {
      remotePortValidation
    }
    else {
      // toInt is reached only after validatePortString passed, and that pass requires the string
      // to parse.
      newRemotePort
        .toInt()
        .let { remotePort ->
          if (isBackendPortAlreadyForwarded(remotePort)) {
            ValidationCheckResult(SplitBackendBundle.message(decryptString(-1650957720 - -24001, -1650957720 - -22286, 51013970612599L.toInt())),
                                  states = ValidationStates.validationError)
          }
          else {
            ValidationCheckResult(states = ValidationStates.validationPassed)
          }
        }
    }
  }

  /**
   * The row's own port is removed from the manager's list so it never clashes with itself;
   * listOfNotNull handles a row with no port yet. Any remaining match on the backend side means
   * the port is taken.
   */
  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    return !ForwardedPortsFilter
      .filterBackendForwardedPorts(
        PerClientPortForwardingManager.getInstance(application.controllerSession).getPorts() - listOfNotNull(forwardedPortProperty.value), port
      ).isEmpty()
  }

  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    // Same approach as the backend check, but it filters by the frontend side of each port.
    return !ForwardedPortsFilter
      .filterFrontendForwardedPorts(PerClientPortForwardingManager.getInstance(application.controllerSession).getPorts() - listOfNotNull(forwardedPortProperty.value), port)
      .isEmpty()
  }

  /**
   * Starts from the error icon and tooltip; Success keeps these defaults only when no port is
   * attached.
   */
  private fun updatePortStatus(status: PortForwardingStatus, remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid) {
    var updatedStatusIcon: Icon = errorIcon
    var updatedStatusTooltip: String = errorTooltipMessage

    val forwardedPort = forwardedPortProperty.value

    val localPortValue: String = localPortValueProperty.value
    val remotePortValue: String = remotePortValueProperty.value

    when (status) {
      is Success -> {
        // Once forwarding succeeds, the remote port can no longer be edited.
        remotePortValueTextBox.enabled.set(false)
        if (forwardedPort != null) {
          localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, forwardedPort, localPortValue, remotePortValue))

          // The port's own presentation icon and tooltip override the generic forwarded ones when
          // they are set.
          updatedStatusIcon = forwardedPort.presentation.icon ?: forwardedIcon
          updatedStatusTooltip = forwardedPort.presentation.tooltip ?: forwardedStateTooltipMessage
        }
      }

      is Pending -> {
        // Pending takes its icon and message from the status itself, and the message may depend on
        // the port.
        updatedStatusIcon = status.getDefaultIcon()
        updatedStatusTooltip = status.getMessage(forwardedPort)

        val validationRule = getLocalPortTextBoxValidator()
        // Each Pending render builds a new local port text box whose validation subscription uses
        // the class lifetime, not the row lifetime.
        val localPortTextBox = textBox(localPortValueProperty, lifetime).withValidationRule(lifetime, validationRule)
        localPortTextBox.validationResult.advise(lifetime) {
          myHasError.set(it.state != ValidationStates.validationPassed)
        }
        localPortWithUrlGrid.setElement(localPortTextBox)
      }

      is Error -> {
        updatedStatusIcon = errorIcon
        updatedStatusTooltip = errorTooltipMessage

        // Shows the generic error tooltip text as a label in the grid.
        localPortWithUrlGrid.setElement(label(errorTooltipMessage))
      }
    }

    // Written after the when so all three branches share the same final update.
    tooltipProperty.set(updatedStatusTooltip)
    statusProperty.icon.set(updatedStatusIcon)
  }

  private fun updateRowAsReadonly(remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid, nameTextBox: BeTextBox) {
    // Replaces whatever tooltip the status set with the read-only text.
    tooltipProperty.set(readOnlyTooltipText)

    forwardedPortProperty.value?.apply {
      // Shows a link only when a port is attached; with no port, the grid keeps its current
      // element but is still disabled below.
      localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, this, localPortValueProperty.value, remotePortValueProperty.value))
    }

    // Disables all three editable parts of the row.
    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  private fun updateRowAsExposed(
    portConfiguration: PortConfiguration.UrlExposure,
    remotePortValueTextBox: BeTextBox,
    localPortUrlGrid: BeGrid,
  ) {
    // The exposed URL becomes the local port value, so it serves as both the link text and the
    // link target.
    localPortValueProperty.set(portConfiguration.exposedUrl)
    localPortUrlGrid.setElement(link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl))

    // Exposed rows are not editable.
    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }

  /**
   * The companion holds the shared packed string tables, the icons, the tooltip messages and the
   * range check.
   */
  companion object {

    // Packed string table used by decryptString
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded entries by slot; null means the slot has not been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    // Packed string table used by decryptCompanionString
    private val companionEncryptedStrings: Array<String?>
    /**
     * Cache for the companion table, with the same null-means-pending rule.
     */
    private val companionDecryptedStrings: Array<String?>

    /**
     * Runs once when the class loads and fills both packed tables before any decode call can read
     * them.
     */
    init {
      // Chunks are length-prefixed and XOR-masked with a rotating seven-step pattern
      val strings = arrayOfNulls<String>(40)
      var count = 0
      // First block: chunks of masked text, each preceded by one length character.
      var packed = "`e(\u001dr`<`\u0001`\u0001`\u0001`\u0001`\u0001`\u0001`\u0001`\u0001`\u0001`\u0001`\u000d\u000f\u0019eìOBBb\u009bE\u0016¤\u0095\u0013yÞp@jG\u008aG7²Ã=b\u0093\u0011½Ò}¹\u000f{ã\u008dCìE\u000fo\u0008ºs¤ÓrC\u000a£\u0096;4Ý\u0019eB¸,\u00131Ýz¦5ûÄÐþ@úcEXõÄNR*\u0011\u0099F\u008e{îuuìa³öê°)ä¹\u0017\u0001`\u0001`\u0001`)Z\u009eªÌÀºO>\u001bïVô\u0093ø\u0012\u00ad\u001bÑwXAia\u000cîú\u009aS¥\u0094\u009c|À_',\u0010ç\u0082¦G!p:®\u00888Æyä°mÄ{\u0086\u0013\u0017\u0085µ\u000dE\u001c@òü\u0004Sê¬\u000b©\u0081Ë#@\u0001`\u0001`\u0001`\u0001`\u0001`\u0011\u009c\u0081.\u0083új÷\u000f1ÏüeñØÌ\u0087\u0012\u0001`\u0001`\u0001`\u0001`\u0001`*G\u0011\u0009=´\u0084ÁùÊ\u0017lëÔ\u001búÑ\u0006^Ô©5WïË#\u0002\u00adY2\"{ù\u009c\u0082{'\u0080zëd\u0012ó4*A¤7\u0001ÅwÑ\u001c\u0012¶K\u008f\u000f\u0091Sk\u000ey£\u0080\u0016Yãõ\u0007wùi6\u0010{ñÒÖ%77[D\u008dF\u0093\u0092Z³A`9Á\u0014\u00185\u0008§àë\u0089^f¢>|ò\u0086\u0007¶\u0080dIè=\u007f\u0008\u008dH\u0090Éc#04\u008bþñ¤y\u0098Ùâ\u0010Zy]x{£óÉY\u0087\u008cÿÒ\u000aï"
      var packedLength = packed.length
      // Only the first chunk's length is fixed here; each later length is read from the character
      // just before its chunk.
      var chunkLength = 8
      // Starts at -1 because the loop increments first, which also steps past each length
      // character.
      var offset = -1
      var key = 75
      var secondBlock = false
      while (true) {
        offset++
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        var position = 0
        do {
          val mask = when (position % 7) {
            0 -> 6; 1 -> 3; 2 -> 78; 3 -> 123; 4 -> 20; 5 -> 6; else -> 90
          }
          // Each character is XORed with the block key combined with the position mask, which
          // cycles with period 7.
          chars[position] = (chars[position].code xor (key xor mask)).toChar()
          position++
        } while (position < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < packedLength) {
          // The character at the new offset gives the next chunk's length, and the loop continues
          // from there.
          chunkLength = packed[offset].code
          continue
        }
        // The second block is the last one, so reaching its end stops the loop.
        if (secondBlock) {
          break
        }
        // Switches to a second, shorter block with its own key and chunk length; count keeps
        // running, so its entries follow the first block's.
        packed = "),aT;)u),aT;"
        packedLength = packed.length
        chunkLength = 12
        offset = -1
        key = 2
        secondBlock = true
      }
      encryptedStrings = strings
      // The cache has the same 40 slots as the table.
      decryptedStrings = arrayOfNulls(40)

      // The companion table has 3 slots and is filled from a single block.
      val companionStrings = arrayOfNulls<String>(3)
      var companionCount = 0
      val companionPacked = "=\u001b\u0009\u0001úî\u0081&\u008b£93\u0093\u0089\u0080Ê\u0006@\u009a\u0087u\u0000®niã÷\u0081°\u009a\u0000o(ð%&+o¥Éü¼a>¥\u009b\u008f\u0016£\u0095Ò¶\u0082ã\"ï°\u009eÕ0\u0099D\u009dêh\u0093Ó\u0089ÁVp\u008dº^¥0¢\u001f\u000elç}üÁ#\u0016¾?\u0099M%\u0096\u0091¬´¾^\u001dÖ\u009e\u009b<\u00811=\u0094\u009e¾0_mEÏs7°\u001d\u00adÄýß\u000b\u0014\u0093yd6ÖIüÙ\u009fUO\u00843m(\u0007\u0013Ë]\u0082uE\u000aÎë²\u0014\u0007pV\u0003xY#"
      val companionPackedLength = companionPacked.length
      // The first companion chunk is 59 characters; later lengths come from the length prefixes,
      // as in the first block.
      var companionChunkLength = 59
      var companionOffset = -1
      while (true) {
        companionOffset++
        val chars = companionPacked.substring(companionOffset, companionOffset + companionChunkLength).toCharArray()
        var position = 0
        do {
          val mask = when (position % 7) {
            0 -> 98; 1 -> 92; 2 -> 80; 3 -> 48; 4 -> 68; 5 -> 95; else -> 4
          }
          // The companion block uses the fixed key 85 together with its own 7-step mask.
          chars[position] = (chars[position].code xor (85 xor mask)).toChar()
          position++
        } while (position < chars.size)
        companionStrings[companionCount++] = String(chars).intern()
        companionOffset += companionChunkLength
        if (companionOffset < companionPackedLength) {
          companionChunkLength = companionPacked[companionOffset].code
          continue
        }
        break
      }
      companionEncryptedStrings = companionStrings
      companionDecryptedStrings = arrayOfNulls(3)
    }

    /**
     * Shared by all instances of the class.
     */
    private val logger = Logger.getInstance(Companion::class.java)

    private val errorIcon = AllIcons.General.BalloonError
    private val forwardedIcon = AllIcons.General.InspectionsOK

    /**
     * The bundle key is decoded from the companion table, and the message is looked up again on
     * every access.
     */
    private val errorTooltipMessage: String
      get() = SplitBackendBundle.message(decryptCompanionString(-455599320 - -4670, -455599320 - -4210, 34154035516968L.toInt()))

    private val forwardedStateTooltipMessage: String
      get() = SplitBackendBundle.message(decryptCompanionString(-1419619170 - 5731, 1419619170 + 3140, 83096151885172L.toInt()))

    private val readOnlyTooltipText: String
      get() = SplitBackendBundle.message(decryptCompanionString(-818401080 - -1140, -818401080 - -17576, 103638379236976L.toInt()))

    /**
     * The single range check behind every port validation in this class.
     */
    private fun isPortNumberValid(port: Int) = port in PortForwardingConfiguration.validPortsRange

    /**
     * The slot index is derived from index and seed, limited to 16 bits. A slot is decoded only
     * once and then cached; the shift comes from a table lookup on the first character's low byte,
     * and key xor seed becomes the mixed key.
     */
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      val slot = (index xor seed xor 0x117d) and 0xffff
      if (decryptedStrings[slot] == null) {
        // Needs a slot inside the 40-entry table that was filled during init.
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = when (chars[0].code and 0xff) {
          0 -> 167; 1 -> 215; 2 -> 206; 3 -> 74; 4 -> 72; 5 -> 95; 6 -> 249; 7 -> 196
          8 -> 100; 9 -> 140; 10 -> 23; 11 -> 172; 12 -> 220; 13 -> 255; 14 -> 42; 15 -> 96
          16 -> 90; 17 -> 20; 18 -> 135; 19 -> 65; 20 -> 60; 21 -> 25; 22 -> 146; 23 -> 174
          24 -> 2; 25 -> 178; 26 -> 1; 27 -> 8; 28 -> 89; 29 -> 164; 30 -> 251; 31 -> 14
          32 -> 128; 33 -> 147; 34 -> 155; 35 -> 165; 36 -> 194; 37 -> 148; 38 -> 153; 39 -> 4
          40 -> 62; 41 -> 58; 42 -> 32; 43 -> 78; 44 -> 188; 45 -> 117; 46 -> 248; 47 -> 144
          48 -> 27; 49 -> 229; 50 -> 163; 51 -> 230; 52 -> 11; 53 -> 241; 54 -> 92; 55 -> 118
          56 -> 24; 57 -> 205; 58 -> 121; 59 -> 22; 60 -> 186; 61 -> 141; 62 -> 199; 63 -> 157
          64 -> 75; 65 -> 145; 66 -> 46; 67 -> 151; 68 -> 180; 69 -> 218; 70 -> 112; 71 -> 183
          72 -> 200; 73 -> 0; 74 -> 179; 75 -> 181; 76 -> 69; 77 -> 80; 78 -> 83; 79 -> 56
          80 -> 50; 81 -> 204; 82 -> 129; 83 -> 115; 84 -> 166; 85 -> 111; 86 -> 190; 87 -> 120
          88 -> 171; 89 -> 176; 90 -> 191; 91 -> 250; 92 -> 67; 93 -> 49; 94 -> 245; 95 -> 197
          96 -> 123; 97 -> 87; 98 -> 10; 99 -> 38; 100 -> 192; 101 -> 52; 102 -> 175; 103 -> 227
          104 -> 195; 105 -> 198; 106 -> 217; 107 -> 221; 108 -> 160; 109 -> 154; 110 -> 88; 111 -> 142
          112 -> 13; 113 -> 43; 114 -> 7; 115 -> 252; 116 -> 9; 117 -> 240; 118 -> 254; 119 -> 139
          120 -> 143; 121 -> 184; 122 -> 244; 123 -> 168; 124 -> 185; 125 -> 70; 126 -> 130; 127 -> 29
          128 -> 236; 129 -> 133; 130 -> 225; 131 -> 222; 132 -> 134; 133 -> 127; 134 -> 63; 135 -> 239
          136 -> 152; 137 -> 109; 138 -> 138; 139 -> 113; 140 -> 223; 141 -> 219; 142 -> 156; 143 -> 149
          144 -> 124; 145 -> 48; 146 -> 39; 147 -> 33; 148 -> 110; 149 -> 238; 150 -> 86; 151 -> 19
          152 -> 77; 153 -> 159; 154 -> 15; 155 -> 207; 156 -> 104; 157 -> 37; 158 -> 247; 159 -> 47
          160 -> 40; 161 -> 212; 162 -> 233; 163 -> 201; 164 -> 231; 165 -> 177; 166 -> 169; 167 -> 228
          168 -> 209; 169 -> 84; 170 -> 137; 171 -> 202; 172 -> 91; 173 -> 28; 174 -> 51; 175 -> 73
          176 -> 45; 177 -> 106; 178 -> 16; 179 -> 114; 180 -> 125; 181 -> 85; 182 -> 107; 183 -> 211
          184 -> 31; 185 -> 214; 186 -> 68; 187 -> 108; 188 -> 30; 189 -> 116; 190 -> 193; 191 -> 132
          192 -> 99; 193 -> 41; 194 -> 187; 195 -> 12; 196 -> 55; 197 -> 81; 198 -> 242; 199 -> 36
          200 -> 79; 201 -> 103; 202 -> 18; 203 -> 35; 204 -> 189; 205 -> 71; 206 -> 173; 207 -> 64
          208 -> 54; 209 -> 224; 210 -> 208; 211 -> 216; 212 -> 161; 213 -> 34; 214 -> 44; 215 -> 53
          216 -> 182; 217 -> 246; 218 -> 17; 219 -> 97; 220 -> 119; 221 -> 158; 222 -> 98; 223 -> 57
          224 -> 213; 225 -> 170; 226 -> 226; 227 -> 93; 228 -> 21; 229 -> 131; 230 -> 102; 231 -> 101
          232 -> 235; 233 -> 105; 234 -> 150; 235 -> 203; 236 -> 5; 237 -> 26; 238 -> 237; 239 -> 76
          240 -> 6; 241 -> 94; 242 -> 136; 243 -> 232; 244 -> 61; 245 -> 234; 246 -> 126; 247 -> 3
          248 -> 210; 249 -> 66; 250 -> 253; 251 -> 59; 252 -> 82; 253 -> 122; 254 -> 243; else -> 162
        }
        // Stores the decoded text so later calls return it without decoding again.
        decryptedStrings[slot] = unmaskChars(chars, shift, key xor seed)
      }
      return decryptedStrings[slot]!!
    }

    private fun decryptCompanionString(index: Int, key: Int, seed: Int): String {
      // Same scheme as decryptString, but it uses its own constant, its own shift table and the
      // 3-slot companion table.
      val slot = (index xor seed xor 0xffffbb4e.toInt()) and 0xffff
      if (companionDecryptedStrings[slot] == null) {
        val chars = companionEncryptedStrings[slot]!!.toCharArray()
        val shift = when (chars[0].code and 0xff) {
          0 -> 32; 1 -> 250; 2 -> 169; 3 -> 190; 4 -> 124; 5 -> 254; 6 -> 21; 7 -> 53
          8 -> 13; 9 -> 96; 10 -> 74; 11 -> 67; 12 -> 213; 13 -> 235; 14 -> 99; 15 -> 170
          16 -> 165; 17 -> 245; 18 -> 192; 19 -> 193; 20 -> 211; 21 -> 207; 22 -> 177; 23 -> 219
          24 -> 102; 25 -> 216; 26 -> 188; 27 -> 123; 28 -> 125; 29 -> 24; 30 -> 148; 31 -> 135
          32 -> 157; 33 -> 178; 34 -> 182; 35 -> 15; 36 -> 100; 37 -> 25; 38 -> 214; 39 -> 107
          40 -> 77; 41 -> 20; 42 -> 66; 43 -> 48; 44 -> 244; 45 -> 209; 46 -> 11; 47 -> 86
          48 -> 194; 49 -> 70; 50 -> 115; 51 -> 158; 52 -> 196; 53 -> 154; 54 -> 52; 55 -> 16
          56 -> 199; 57 -> 130; 58 -> 143; 59 -> 50; 60 -> 167; 61 -> 247; 62 -> 252; 63 -> 4
          64 -> 89; 65 -> 168; 66 -> 33; 67 -> 152; 68 -> 108; 69 -> 255; 70 -> 75; 71 -> 91
          72 -> 243; 73 -> 138; 74 -> 159; 75 -> 239; 76 -> 78; 77 -> 0; 78 -> 228; 79 -> 18
          80 -> 26; 81 -> 127; 82 -> 58; 83 -> 222; 84 -> 44; 85 -> 147; 86 -> 71; 87 -> 184
          88 -> 226; 89 -> 121; 90 -> 72; 91 -> 132; 92 -> 189; 93 -> 17; 94 -> 34; 95 -> 122
          96 -> 234; 97 -> 227; 98 -> 174; 99 -> 195; 100 -> 47; 101 -> 208; 102 -> 242; 103 -> 5
          104 -> 246; 105 -> 40; 106 -> 73; 107 -> 181; 108 -> 83; 109 -> 1; 110 -> 116; 111 -> 241
          112 -> 202; 113 -> 164; 114 -> 131; 115 -> 179; 116 -> 197; 117 -> 119; 118 -> 201; 119 -> 118
          120 -> 109; 121 -> 105; 122 -> 144; 123 -> 19; 124 -> 224; 125 -> 204; 126 -> 139; 127 -> 97
          128 -> 145; 129 -> 30; 130 -> 176; 131 -> 229; 132 -> 43; 133 -> 104; 134 -> 198; 135 -> 133
          136 -> 217; 137 -> 137; 138 -> 183; 139 -> 88; 140 -> 161; 141 -> 114; 142 -> 237; 143 -> 166
          144 -> 68; 145 -> 51; 146 -> 151; 147 -> 46; 148 -> 187; 149 -> 35; 150 -> 180; 151 -> 98
          152 -> 253; 153 -> 101; 154 -> 23; 155 -> 65; 156 -> 9; 157 -> 186; 158 -> 248; 159 -> 2
          160 -> 76; 161 -> 41; 162 -> 8; 163 -> 191; 164 -> 236; 165 -> 38; 166 -> 233; 167 -> 95
          168 -> 140; 169 -> 94; 170 -> 87; 171 -> 7; 172 -> 120; 173 -> 60; 174 -> 6; 175 -> 134
          176 -> 117; 177 -> 206; 178 -> 215; 179 -> 218; 180 -> 172; 181 -> 37; 182 -> 231; 183 -> 126
          184 -> 63; 185 -> 36; 186 -> 142; 187 -> 81; 188 -> 249; 189 -> 64; 190 -> 230; 191 -> 153
          192 -> 162; 193 -> 173; 194 -> 27; 195 -> 90; 196 -> 28; 197 -> 155; 198 -> 92; 199 -> 185
          200 -> 223; 201 -> 136; 202 -> 14; 203 -> 111; 204 -> 62; 205 -> 129; 206 -> 238; 207 -> 203
          208 -> 29; 209 -> 103; 210 -> 61; 211 -> 156; 212 -> 146; 213 -> 82; 214 -> 225; 215 -> 160
          216 -> 79; 217 -> 205; 218 -> 212; 219 -> 171; 220 -> 12; 221 -> 56; 222 -> 110; 223 -> 251
          224 -> 106; 225 -> 163; 226 -> 85; 227 -> 69; 228 -> 80; 229 -> 93; 230 -> 84; 231 -> 149
          232 -> 232; 233 -> 59; 234 -> 150; 235 -> 10; 236 -> 128; 237 -> 113; 238 -> 45; 239 -> 54
          240 -> 49; 241 -> 112; 242 -> 141; 243 -> 42; 244 -> 3; 245 -> 210; 246 -> 55; 247 -> 57
          248 -> 220; 249 -> 221; 250 -> 39; 251 -> 175; 252 -> 240; 253 -> 200; 254 -> 31; else -> 22
        }
        companionDecryptedStrings[slot] = unmaskChars(chars, shift, key xor seed)
      }
      return companionDecryptedStrings[slot]!!
    }

    // Even and odd positions use separate rolling keys derived from the low and high byte of the mixed key
    private fun unmaskChars(chars: CharArray, shift: Int, mixedKey: Int): String {
      // Low byte minus shift, wrapped into 0..255; for example, a low byte of 10 with shift 30
      // gives -20, then 236.
      var evenKey = (mixedKey and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The second byte of the mixed key is used the same way for odd positions.
      var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and mixes in the just-decoded character, so each
          // output depends on earlier characters at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned, like the table entries it is decoded from.
      return String(chars).intern()
    }

  }

}
