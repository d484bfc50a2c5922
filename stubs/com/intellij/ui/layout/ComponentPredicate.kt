// Stand-in for the host platform's UI predicates: a condition on components that tells when it may have changed.
package com.intellij.ui.layout

import javax.swing.JComboBox

abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)
}

fun <T> JComboBox<T>.selectedValueMatches(predicate: (T?) -> Boolean): ComponentPredicate = object : ComponentPredicate() {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(): Boolean = predicate(selectedItem as T?)

  override fun addListener(listener: (Boolean) -> Unit) = addActionListener { listener(invoke()) }
}
