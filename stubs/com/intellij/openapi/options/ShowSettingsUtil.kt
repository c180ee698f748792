// Stand-in for the IDE platform's settings: ShowSettingsUtil prints the settings dialog it would show.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

interface Configurable {
  val displayName: String

  /** Releases the UI that the dialog created; the stand-in creates none. */
  fun disposeUIResources() {}
}

class ConfigurableGroup(val displayName: String)

class ShowSettingsUtil {
  fun showSettingsDialog(project: Project, vararg groups: ConfigurableGroup) {
    println("[settings] ${groups.joinToString { it.displayName }}")
  }

  /**
   * Always true here; the platform reports whether the dialog was accepted.
   */
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    println("[settings] ${configurable.displayName}")
    return true
  }

  companion object {
    @JvmStatic
    fun getInstance(): ShowSettingsUtil = ShowSettingsUtil()
  }
}
