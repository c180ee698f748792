// Stand-in for the IDE platform's ActionManager: prints which action ran.
package com.intellij.openapi.actionSystem

class ActionManager {
  fun tryToExecute(actionId: String) {
    println("[action] $actionId")
  }

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = ActionManager()
  }
}
