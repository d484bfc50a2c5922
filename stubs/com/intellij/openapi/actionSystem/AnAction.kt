// Stand-in for the host platform's actions: a named action, the event it is performed with, and a menu separator.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction(val templateText: String? = null) {
  abstract fun actionPerformed(e: AnActionEvent)

  override fun toString(): String = templateText ?: javaClass.simpleName
}

class AnActionEvent(val project: Project?)

class Separator : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}

  override fun toString(): String = "---"
}
