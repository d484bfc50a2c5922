package org.jetbrains.wip

import com.intellij.openapi.project.Project

object PromiseEvaluationHandler {
  private val AWAIT = Regex("\\bawait\\b")

  /** An expression that awaits runs in an async function; the caller then awaits its promise. */
  @Suppress("UNUSED_PARAMETER")
  fun handleAwait(expression: String, project: Project?): Pair<String, Boolean> =
    if (AWAIT.containsMatchIn(expression)) Pair("(async () => { return ($expression); })()", true) else Pair(expression, false)
}
