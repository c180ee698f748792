// Stand-in for the rd framework's Protocol: the models that both sides of a connection share.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap

class Protocol {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getOrCreateExtension(extensionClass: Class<T>, create: () -> T): T =
    extensionClass.cast(extensions.computeIfAbsent(extensionClass) { create() })
}
