// Stand-in for the IDE platform's plugin manager page.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable

class PluginManagerConfigurable : Configurable {
  override val displayName: String get() = "Plugins"
}
