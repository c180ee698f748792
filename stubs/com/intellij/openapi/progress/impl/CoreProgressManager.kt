// Stand-in for the IDE platform's CoreProgressManager: the progress indicators that run now; a background
// task (nothing here runs one) adds its indicator and removes it when done.
package com.intellij.openapi.progress.impl

import java.util.concurrent.CopyOnWriteArrayList

object CoreProgressManager {
  val runningIndicators: MutableList<Any> = CopyOnWriteArrayList()

  @JvmStatic
  fun getCurrentIndicators(): List<Any> = runningIndicators.toList()
}
