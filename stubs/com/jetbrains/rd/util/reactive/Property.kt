// Stand-in for the rd framework's reactive values: a Property holds a value and calls each handler at once
// and on every change; a Signal calls its handlers on each fire.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Handlers follow values: a property sends its current value and then each distinct new one to
 * handlers until their lifetime ends.
 */
interface ISource<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

open class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

interface IPropertyView<T> : ISource<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T> {
  fun set(newValue: T)
}

open class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()

  @Volatile
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changes.fire(newValue)
    }

  override fun set(newValue: T) {
    value = newValue
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    handler(value)
  }
}

interface IOptPropertyView<T : Any> : ISource<T> {
  val valueOrNull: T?
}

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(newValue: T)
}

class OptProperty<T : Any>(initial: T) : Property<T>(initial), IOptProperty<T> {
  override val valueOrNull: T get() = value
}

/** A previous value that may be missing. */
sealed class Maybe<out T> {
  object None : Maybe<Nothing>()
  class Just<out T>(val value: T) : Maybe<T>()

  val asNullable: T? get() = (this as? Just)?.value
}

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var previous: Maybe<T> = Maybe.None
  advise(lifetime) { current ->
    handler(previous, current)
    previous = Maybe.Just(current)
  }
}

fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.set(it) }

/**
 * Here the action receives the whole lifetime passed in, so whatever it starts stays alive after
 * the value turns false; in rd, the action gets a nested lifetime that ends when the value
 * changes.
 */
fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) =
  advise(lifetime) { if (it) action(lifetime) }
