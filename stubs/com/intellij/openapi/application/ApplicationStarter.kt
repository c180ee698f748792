// Stand-in for the IDE platform's ApplicationStarter and ModernApplicationStarter: the starters that the
// launcher finds by the ids of the appStarter entries in META-INF/plugin.xml.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import javax.xml.parsers.DocumentBuilderFactory

interface ApplicationStarter {
  /** 1: on the EDT, 2: on the EDT in any modality, 3: not on the EDT. */
  val requiredModality: Int get() = 1

  fun premain(args: List<String>) {}

  fun main(args: List<String>)

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    CliResult(1, "'${args.firstOrNull()}' cannot process a command line")

  companion object {
    private val registry: Map<String, String> by lazy {
      val xml = ApplicationStarter::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: return@lazy emptyMap()
      val entries = xml.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.getElementsByTagName("appStarter")
      (0 until entries.length).map { entries.item(it).attributes }
        .associate { it.getNamedItem("id").nodeValue to it.getNamedItem("implementation").nodeValue }
    }

    // A new starter is made on each call here; the platform returns the one registered instance.
    fun findStarter(name: String): ApplicationStarter? =
      registry[name]?.let { Class.forName(it).getDeclaredConstructor().newInstance() as ApplicationStarter }
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  open val isHeadless: Boolean get() = true

  abstract suspend fun start(args: List<String>)

  final override fun main(args: List<String>): Unit = throw UnsupportedOperationException("Use start(args)")
}
