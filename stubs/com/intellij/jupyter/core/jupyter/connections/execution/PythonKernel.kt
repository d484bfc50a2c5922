// Stand-in for a notebook kernel: one long-lived /usr/bin/python3 per notebook that runs code in one globals dict
// and returns what it printed, the value of a last bare expression (as a kernel shows it) and the error, if any.
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class KernelReply(val stream: String, val result: String?, val error: String?)

class PythonKernel(python: String = "/usr/bin/python3") {
  private val process = ProcessBuilder(python, "-u", "-c", LOOP).redirectError(ProcessBuilder.Redirect.INHERIT).start()
  private val input = process.outputStream.bufferedWriter()
  private val output = process.inputStream.bufferedReader()

  @Synchronized
  fun execute(code: String): KernelReply {
    input.write(JsonPrimitive(code).toString() + "\n")
    input.flush()
    val reply = Json.parseToJsonElement(output.readLine() ?: error("kernel exited")).jsonObject
    fun field(name: String) = reply[name]?.jsonPrimitive?.contentOrNull
    return KernelReply(field("stream") ?: "", field("result"), field("error"))
  }

  fun shutdown() { process.destroy() }

  private companion object {
    /**
     * Output written to stdout and stderr comes back here as one stream, whereas a Jupyter kernel
     * sends separate stdout and stderr stream messages; a trailing semicolon does not hide the
     * last value as it does in IPython, and an error carries no traceback.
     */
    val LOOP = """
      import ast, contextlib, io, json, sys
      g = {"__name__": "__main__"}
      for line in sys.stdin:
          out, res, err = io.StringIO(), None, None
          try:
              tree = ast.parse(json.loads(line))
              last = tree.body.pop() if tree.body and isinstance(tree.body[-1], ast.Expr) else None
              with contextlib.redirect_stdout(out), contextlib.redirect_stderr(out):
                  exec(compile(tree, "<cell>", "exec"), g)
                  if last is not None:
                      v = eval(compile(ast.Expression(last.value), "<cell>", "eval"), g)
                      res = None if v is None else repr(v)
          except BaseException as e:
              err = "%s: %s" % (type(e).__name__, e)
          sys.__stdout__.write(json.dumps({"stream": out.getvalue(), "result": res, "error": err}) + "\n")
    """.trimIndent()
  }
}

/** The kernels of a project, one per notebook file. */
class JupyterKernels : Disposable {
  private val kernels = ConcurrentHashMap<VirtualFile, PythonKernel>()

  fun kernel(file: VirtualFile): PythonKernel = kernels.computeIfAbsent(file) { PythonKernel() }

  fun find(file: VirtualFile): PythonKernel? = kernels[file]

  override fun dispose() { kernels.values.forEach { it.shutdown() } }
}
