// Stand-in for the IDE platform's PathManager: the home and system paths, from idea.home.path and
// idea.system.path when they are set (else the working folder and a temporary folder).
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  @JvmStatic
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: Path.of("").toAbsolutePath().toString()

  @JvmStatic
  fun getSystemPath(): String = System.getProperty("idea.system.path") ?: Path.of(System.getProperty("java.io.tmpdir"), "idea-system").toString()
}
