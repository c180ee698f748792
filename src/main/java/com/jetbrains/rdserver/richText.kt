/*
 * Pairs a string with text attributes as a BeRichText for UI-automation controls.
 */
package com.jetbrains.rdserver

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.BeRichText

fun String.toRichText(attributes: SimpleTextAttributes): BeRichText = BeRichText(this, attributes)
