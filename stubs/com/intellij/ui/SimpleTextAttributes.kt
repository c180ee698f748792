// Stand-in for the IDE platform's SimpleTextAttributes: a text style and color.
package com.intellij.ui

import java.awt.Color

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    const val STYLE_PLAIN: Int = 0

    @JvmField
    val GRAY_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
  }
}
