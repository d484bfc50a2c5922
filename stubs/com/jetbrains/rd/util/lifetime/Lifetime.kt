// Stand-in for the reactive library's Lifetime: nested scopes whose termination actions run last-in first-out.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile
  internal var terminated = false
    private set

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  fun onTermination(action: () -> Unit) {
    synchronized(actions) {
      if (!terminated) {
        actions.add(action)
        return
      }
    }
    action()
  }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    onTermination { nested.terminate() }
    return nested
  }

  internal fun terminateLifetime() {
    val toRun = synchronized(actions) {
      if (terminated) return
      terminated = true
      actions.toList().also { actions.clear() }
    }
    for (action in toRun.asReversed()) {
      try {
        action()
      }
      catch (e: Throwable) {
        // Here a failing action's stack trace is printed to standard error and the remaining
        // actions still run; rd reports such errors through its logger.
        e.printStackTrace()
      }
    }
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateLifetime()
}

val Lifetime.isAlive: Boolean get() = !terminated

val Lifetime.isNotAlive: Boolean get() = terminated

