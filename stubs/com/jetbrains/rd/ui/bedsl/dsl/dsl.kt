// Stand-in for the rd UI model's builders: controls bound to the properties they show.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargins
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeRichTextLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeValidationResult
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.flowInto
import javax.swing.Icon

fun horizontalGrid(init: BeGrid.() -> Unit): BeGrid = BeGrid().apply(init)

fun BeGrid.setElement(control: BeControl) {
  element = control
}

fun icon(lifetime: Lifetime, icon: IPropertyView<Icon>): BeIcon = BeIcon(icon.value).also { icon.flowInto(lifetime, it.icon) }

fun label(text: String): BeLabel = BeLabel(text)

fun richText(text: BeRichText): BeRichTextLabel = BeRichTextLabel(text)

fun <T : BeControl> T.withMargin(margin: BeMargins): T = apply { this.margin = margin }

/** A text box whose text and [property] follow each other. */
fun textBox(property: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox().apply {
  property.flowInto(lifetime, text)
  text.flowInto(lifetime, property)
}

/** Runs [rule] on each text of the box and keeps its verdict in validationResult. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  text.advise(lifetime) { newText ->
    val check = rule(newText)
    validationResult.set(BeValidationResult(check.states, check.message))
  }
}
