// Stand-in for the IDE platform's IdeStarter, the plain IDE: start(args) opens the path in args as a project.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

open class IdeStarter : ApplicationStarter {
  open fun isHeadless(): Boolean = false

  override fun main(args: List<String>): Unit = runBlocking { start(args) }

  open suspend fun start(args: List<String>): Unit = coroutineScope {
    // The empty listener object means appFrameCreated reaches no subscriber, unlike the platform,
    // which publishes it on the message bus.
    openProjectIfNeeded(args, application, this, object : AppLifecycleListener {})
  }

  protected open suspend fun openProjectIfNeeded(args: List<String>,
                                                 app: Application,
                                                 coroutineScope: CoroutineScope,
                                                 publisher: AppLifecycleListener) {
    publisher.appFrameCreated(args)
    val path = args.firstOrNull() ?: return
    val project = ProjectManager.getInstance().loadAndOpenProject(path)
    println(if (project != null) "Opened project ${project.basePath}" else "Cannot open project $path")
  }
}
