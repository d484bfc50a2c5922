// Stand-in for the notebook Python variables commands: a code builder and the table commands, which print the table info
// (one JSON line) or a slice of rows as pandas' HTML table.
package com.intellij.jupyter.py.variables

import com.jetbrains.python.debugger.pydev.tables.PyDevCommandParameters
import com.jetbrains.python.tables.TableCommandType

class PythonCodeBuilder {
  private val lines = mutableListOf<String>()

  fun addCode(code: String): PythonCodeBuilder = apply { lines += code }

  fun addDoNotWriteBytecodePrefix(): PythonCodeBuilder = addCode("import sys; sys.dont_write_bytecode = True")

  fun build(): String = lines.joinToString("\n")
}

object UpdatePolicyCommand {
  fun buildCommand(): String = ""
}

object TableCommand {
  fun buildCommand(name: String, type: TableCommandType, params: PyDevCommandParameters?): String = when (type) {
    TableCommandType.DF_INFO -> """
      |import json as _json
      |_info = $name
      |print(_json.dumps({"type": type(_info).__name__, "rows": len(_info), "columns": [str(c) for c in _info.columns],
      |                   "dtypes": [str(t) for t in _info.dtypes]} if hasattr(_info, "columns") else {"type": type(_info).__name__}))
      """.trimMargin()
    TableCommandType.SLICE -> "print($name.iloc[${params!!.start}:${params.end}].to_html())"
  }
}
