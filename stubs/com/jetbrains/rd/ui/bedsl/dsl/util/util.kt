// Stand-in for the rd UI model's builder helpers: margins and a validation rule's verdict.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeMargins
import com.jetbrains.ide.model.uiautomation.ValidationStates

class ValidationCheckResult(val message: String? = null, val states: ValidationStates)

object BeMarginsBuilder {
  fun margin(left: Int, top: Int, right: Int, bottom: Int): BeMargins = BeMargins(left, top, right, bottom)
}
