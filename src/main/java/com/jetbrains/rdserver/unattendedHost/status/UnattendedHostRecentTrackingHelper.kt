package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.links.LinkRegistry
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps the status file of this host (pid, join link, links, open projects) under the system path up to date.
 */
object UnattendedHostRecentTrackingHelper {
  private const val RENEWAL_PERIOD_MS = 1000L
  private val logger = Logger.getInstance(UnattendedHostRecentTrackingHelper::class.java)

  /**
   * One daemon thread, so writes never overlap and never hold up exit.
   */
  private val renewal = Executors.newSingleThreadScheduledExecutor { Thread(it, "Unattended host status").apply { isDaemon = true } }

  @Volatile
  private var started = false

  /**
   * Named by pid, so hosts sharing a system path keep separate files.
   */
  val statusFile: Path get() = Path.of(PathManager.getSystemPath(), "unattended-host", "status-${ProcessHandle.current().pid()}.txt")

  @Synchronized
  fun startCommonStatusRenewal() {
    // Later calls do nothing, so only one renewal task ever runs.
    if (started) return
    started = true
    // First write at once, then 1000 ms after each write ends (fixed delay, not fixed rate).
    renewal.scheduleWithFixedDelay(::writeStatus, 0, RENEWAL_PERIOD_MS, TimeUnit.MILLISECONDS)
  }

  private fun writeStatus() {
    try {
      // Before initUnattendedMode, the line reads joinLink=null.
      val lines = listOf("pid=${ProcessHandle.current().pid()}",
                         "joinLink=${UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()}") +
                  LinkRegistry.getInstance().links.map { "link=$it" } +
                  ProjectManager.getInstance().openProjects.map { "project=${it.basePath}" }
      // Recreates the directory if it was removed, and does nothing when it exists.
      Files.createDirectories(statusFile.parent)
      // Truncates and rewrites the whole file each time.
      Files.write(statusFile, lines)
    }
    catch (e: Exception) {
      // the scheduler drops a task that throws, so a failed write must not end the renewal
      logger.warn("Could not write the status file $statusFile: $e")
    }
  }
}
