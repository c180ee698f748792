// Stand-in for the IDE platform's icons: blank placeholders that keep their names.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class PlaceholderIcon(private val name: String) : Icon {
  /**
   * Paints nothing, unlike the platform's icons, which draw an image.
   */
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
  override fun toString(): String = name
}

object AllIcons {
  object General {
    @JvmField val BalloonError: Icon = PlaceholderIcon("General.BalloonError")
    @JvmField val InspectionsOK: Icon = PlaceholderIcon("General.InspectionsOK")
    @JvmField val InlineRefresh: Icon = PlaceholderIcon("General.InlineRefresh")
  }
}
