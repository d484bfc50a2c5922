// Stand-in for the host platform's observable properties.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

interface ObservableProperty<T> {
  fun get(): T

  fun afterChange(listener: (T) -> Unit)
}

class AtomicProperty<T>(initial: T) : ObservableProperty<T> {
  private val value = AtomicReference(initial)
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value.get()

  fun set(newValue: T) {
    if (value.getAndSet(newValue) != newValue) listeners.forEach { it(newValue) }
  }

  override fun afterChange(listener: (T) -> Unit) {
    listeners += listener
  }
}
