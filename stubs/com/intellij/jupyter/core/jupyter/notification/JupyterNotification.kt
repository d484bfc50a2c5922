// Stand-in for the notebook plug-in's notifications: errors are logged.
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

object JupyterNotification {
  fun displayAndLogError(project: Project, e: Exception) = Logger.getInstance(JupyterNotification::class.java).error("$project: ${e.message}", e)
}
