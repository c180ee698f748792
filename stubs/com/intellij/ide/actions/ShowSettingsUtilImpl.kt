// Stand-in for the IDE platform's ShowSettingsUtilImpl: the platform's configurable groups.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  @JvmStatic
  fun getConfigurableGroups(project: Project?, withIdeSettings: Boolean): Array<ConfigurableGroup> =
    listOfNotNull(if (withIdeSettings) "Appearance & Behavior" else null, "Editor", "Plugins", "Build, Execution, Deployment")
      .map(::ConfigurableGroup).toTypedArray()
}
