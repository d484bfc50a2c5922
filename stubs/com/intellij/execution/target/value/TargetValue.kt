// Stand-in for the host platform's TargetValue: a value known on the target machine and, later, locally.
package com.intellij.execution.target.value

import org.jetbrains.concurrency.Promise

interface TargetValue<T> {
  val localValue: Promise<T>

  companion object {
    @JvmStatic
    fun <T, R> map(value: TargetValue<T>, mapper: (T) -> R): TargetValue<R> = object : TargetValue<R> {
      override val localValue: Promise<R> = value.localValue.then { mapper(it) }
    }
  }
}
