// Stand-in for the rd framework's Lifetime: a subscription made in a lifetime ends when it is terminated.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime {
  private val terminationActions = CopyOnWriteArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  fun onTermination(action: () -> Unit) {
    if (isAlive) terminationActions.add(action) else action()
  }

  protected fun terminateLifetime() {
    if (!isAlive) return
    isAlive = false
    terminationActions.reversed().forEach { it() }
    terminationActions.clear()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateLifetime()
}

/** Hands out one nested lifetime at a time: next() terminates the one handed out before, as does the end of [parent]. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  init {
    parent.onTermination { current?.terminate() }
  }

  fun next(): LifetimeDefinition {
    current?.terminate()
    return LifetimeDefinition().also {
      current = it
      if (!parent.isAlive) it.terminate()
    }
  }
}
