// Stand-in for the notebook plug-in's execution callback: receives a task's kernel messages and final status.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage

open class JupyterExecutionCallbackAdapter {
  var finalizeCallback: () -> Unit = {}

  open fun onStatus(message: JupyterStatusMessage) {}

  open fun onUpdateOutput(message: JupyterMessage) {}
}
