// Stand-in for the IDE platform's message bundles: DynamicBundle reads messages/<Name>.properties and
// formats with MessageFormat; CommonBundle is the platform's own.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
  fun message(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(pathToBundle).getString(key), *params)
}

object CommonBundle : DynamicBundle("messages.CommonBundle")
