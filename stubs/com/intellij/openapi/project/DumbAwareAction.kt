// Stand-in for the host platform's DumbAwareAction: an action made from a text and a lambda.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

abstract class DumbAwareAction(text: String? = null) : AnAction(text) {
  companion object {
    @JvmStatic
    fun create(text: String, perform: (AnActionEvent) -> Unit): DumbAwareAction = object : DumbAwareAction(text) {
      override fun actionPerformed(e: AnActionEvent) = perform(e)
    }
  }
}
