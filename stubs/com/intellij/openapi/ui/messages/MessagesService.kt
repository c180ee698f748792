// Stand-in for the IDE platform's MessagesService and Messages: prints the dialog it would show, and the
// first option as the one chosen.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(project: Project?, message: String?, title: String?, options: Array<String>,
                        icon: Icon?, doNotAskOption: Any?): Int {
    println("[dialog] $title: $message ${options.joinToString(" ", "[", "]")}")
    return 0
  }

  companion object {
    @JvmStatic
    fun getInstance(): MessagesService = MessagesService()
  }
}
