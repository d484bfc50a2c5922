// Stand-in for the notebook plug-in's kernel messages: a message type with its text, and the status message.
package com.intellij.jupyter.core.jupyter.connections.execution.message

open class JupyterMessage(val msgType: String, val text: String)

class JupyterStatusMessage(val executionState: JupyterExecutionState) : JupyterMessage("status", executionState.name)

enum class JupyterExecutionState { IDLE, ERROR }
