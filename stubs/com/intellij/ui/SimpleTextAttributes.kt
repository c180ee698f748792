// Stand-in for the IDE platform's SimpleTextAttributes: the color of a text.
package com.intellij.ui

import java.awt.Color

class SimpleTextAttributes(val fgColor: Color) {
  companion object {
    @JvmField
    val GRAY_ATTRIBUTES = SimpleTextAttributes(Color.GRAY)
  }
}
