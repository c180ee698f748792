// Stand-in for the IDE platform's Messages: the error dialog, through MessagesService.
package com.intellij.openapi.ui

import com.intellij.CommonBundle
import com.intellij.openapi.ui.messages.MessagesService

object Messages {
  @JvmStatic
  fun showErrorDialog(message: String, title: String) {
    MessagesService.getInstance().showMessageDialog(null, message, title, arrayOf(CommonBundle.message("button.ok")), null, null)
  }
}
