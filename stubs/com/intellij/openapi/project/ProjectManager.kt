// Stand-in for the IDE platform's ProjectManager: keeps the open projects and opens a folder as a project.
package com.intellij.openapi.project

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Project(val basePath: String?) : UserDataHolderBase()

class ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  val defaultProject: Project = Project(null)

  /** Opens the folder at [path] as a project; null when it is not a folder. */
  fun loadAndOpenProject(path: String): Project? {
    val folder = Path.of(path).toAbsolutePath().normalize()
    if (!Files.isDirectory(folder)) return null
    return Project(folder.toString()).also { projects.add(it) }
  }

  fun closeProject(project: Project): Boolean = projects.remove(project)

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = application.getService(ProjectManager::class.java)

    @JvmStatic
    fun getInstanceIfCreated(): ProjectManager? = application.getServiceIfCreated(ProjectManager::class.java)
  }
}
