// Stand-in for the notebook Python plug-in's runtime environment: the global variables of a notebook's kernel.
package com.intellij.jupyter.py.editor.completion

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernels
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class JupyterRuntimeEnvService {
  /** One node per global (by its Python type name); null without a kernel. */
  fun getGlobalPythonVariables(file: VirtualFile, project: Project): List<Any>? {
    val kernel = project.service<JupyterKernels>().find(file) ?: return null
    val reply = kernel.execute("import json as _json\nprint(_json.dumps({n: type(v).__name__ for n, v in globals().items() if not n.startswith('_')}))")
    if (reply.error != null) return null
    return Json.parseToJsonElement(reply.stream).jsonObject.map { (name, type) -> XValueNodeImpl(DataFrameDebugValue(name, name, kernel, type.jsonPrimitive.content)) }
  }
}
