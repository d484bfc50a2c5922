// Stand-in for the host platform's coroutine helpers: the EDT dispatcher is Swing's event thread.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing

fun runInEdt(runnable: () -> Unit) {
  val app = ApplicationManager.getApplication()
  if (app.isDispatchThread) runnable() else app.invokeLater(runnable)
}
