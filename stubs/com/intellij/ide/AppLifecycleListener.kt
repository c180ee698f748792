// Stand-in for the IDE platform's AppLifecycleListener: told when the application frame is created.
package com.intellij.ide

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}
