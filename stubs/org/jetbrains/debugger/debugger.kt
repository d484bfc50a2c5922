// Stand-in for the host platform's script debugger API: VMs, value managers, evaluate contexts, variables.
package org.jetbrains.debugger

import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.values.Value

interface Vm

abstract class ValueManager {
  open fun clearCaches() {}
}

class EvaluateResult(val value: Value, val wasThrown: Boolean)

abstract class EvaluateContextBase<VM : ValueManager>(val valueManager: VM) {
  abstract fun evaluate(expression: String, additionalContext: Map<String, Any>?, enableBreak: Boolean, project: Project?): Promise<EvaluateResult>

  open fun releaseObjects() {}

  /** Values read before the evaluation may have changed: the caches go when it is done. */
  protected fun refreshOnDone(promise: Promise<*>) {
    promise.onSuccess { valueManager.clearCaches() }
  }
}

open class VariablesHost<VM : ValueManager>(val valueManager: VM)

class ObjectProperty(val name: String, val value: Value)

class Scope
