// Stand-in for the IDE platform's Application: one "EDT" thread runs invokeLater/invokeAndWait,
// services are created on first request, and exit(...) ends the launcher with its status.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerEx
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class Application : ComponentManagerEx {
  private var edtThread: Thread? = null
  private val edtExecutor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "EDT").apply { isDaemon = true; edtThread = this }
  }
  internal val edtDispatcher = edtExecutor.asCoroutineDispatcher()
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val exited = CountDownLatch(1)
  val lifetimeDefinition = LifetimeDefinition()

  /** The status that exit(...) was asked for, or null while the application runs. */
  @Volatile
  var exitCode: Int? = null

  val isDispatchThread: Boolean get() = Thread.currentThread() === edtThread

  fun invokeLater(runnable: () -> Unit) {
    edtExecutor.execute(runnable)
  }

  fun invokeAndWait(runnable: () -> Unit) {
    if (isDispatchThread) runnable() else edtExecutor.submit(runnable).get()
  }

  /**
   * force, exitConfirmed and restart are ignored here; the platform may ask to confirm or restart.
   */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean, exitCode: Int = 0) {
    if (this.exitCode == null) this.exitCode = exitCode
    lifetimeDefinition.terminate()
    exited.countDown()
  }

  fun awaitExit(): Int {
    exited.await()
    return exitCode ?: 0
  }

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })

  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass]?.let(serviceClass::cast)

  override suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T = getService(serviceClass)
}
