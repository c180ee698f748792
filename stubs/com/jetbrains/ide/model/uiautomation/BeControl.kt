// Stand-in for the rd UI model's controls: each holds the state that a client would render.
package com.jetbrains.ide.model.uiautomation

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

class BeMargins(val left: Int, val top: Int, val right: Int, val bottom: Int)

/**
 * These controls are bound to no protocol here, so their changes reach no client.
 */
open class BeControl {
  val enabled = Property(true)
  val tooltip = Property("")
  var margin: BeMargins? = null
}

class BeGrid : BeControl() {
  var element: BeControl? = null
}

class BeIcon(initial: Icon) : BeControl() {
  val icon = Property(initial)
}

class BeLabel(val text: String) : BeControl()

class BeRichText(val text: String, val attributes: SimpleTextAttributes)

class BeRichTextLabel(val richText: BeRichText) : BeControl()

class BeLink(val text: String, val url: String?, val action: (() -> Unit)?) : BeControl()

enum class ValidationStates { validationPassed, validationError }

class BeValidationResult(val state: ValidationStates, val message: String?)

class BeTextBox : BeControl() {
  val text = Property("")
  val validationResult = Property(BeValidationResult(ValidationStates.validationPassed, null))
}
