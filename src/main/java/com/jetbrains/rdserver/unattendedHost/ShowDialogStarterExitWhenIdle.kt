package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.progress.impl.CoreProgressManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Checks once a second, at most 11 times, whether no project is open and no progress indicator is running,
 * and exits the application as soon as that is the case.
 */
internal class ShowDialogStarterExitWhenIdle : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Each busy check waits 1 s. After 11 busy checks, about 11 s, it returns without exiting.
    for (attempt in 0 until 11) {
      // A null here means no project manager has been created yet, which counts as no open
      // project.
      val openProjects = ProjectManager.getInstanceIfCreated()?.openProjects
      if (openProjects != null && openProjects.isNotEmpty()) {
        delay(1000)
        continue
      }
      val indicators = CoreProgressManager.getCurrentIndicators()
      if (!indicators.isEmpty()) {
        delay(1000)
        continue
      }
      application.exit(false, true, false)
      break
    }
  }
}
