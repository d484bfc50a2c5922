// Stand-in for the notebook plug-in's nbformat model: an .ipynb read with its cells (type from "cell_type", which may also
// be "sql" or "data_input"), their metadata and outputs, the editor's document of all cell sources, one pointer per cell.
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Document
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterCell(val index: Int?, val type: JupyterCellType = JupyterCellType.CODE, val source: String = "",
                  val metadata: JsonObject = JsonObject(emptyMap())) {
  var outputs: List<JupyterOutputsBase>? = null

  /** The string entries of one metadata object, or null when the cell has none. */
  fun metadataSection(name: String): Map<String, String?>? =
    (metadata[name] as? JsonObject)?.mapValues { (it.value as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull }
}

class JupyterNotebook(val cells: List<JupyterCell>) {
  fun getCell(index: Int): JupyterCell = cells[index]

  val document: Document = Document(cells.joinToString("\n") { it.source })

  val pointers: List<NotebookIntervalPointer> = run {
    var line = 0
    cells.map { cell ->
      val interval = NotebookCellLines.Interval(cell.index!!, cell.type, line until line + cell.source.split("\n").size)
      line = interval.lines.last + 1
      // This pointer always gives the interval fixed here, so it does not follow later edits of
      // the document and never gives null. Pointers that the notebook plug-in makes with its
      // pointer factory differ: they move with edits and give null once their cell is removed.
      NotebookIntervalPointer { interval }
    }
  }

  companion object {
    @JvmStatic
    fun read(text: String): JupyterNotebook = JupyterNotebook(Json.parseToJsonElement(text).jsonObject["cells"]!!.jsonArray.mapIndexed { i, c ->
      val cell = c.jsonObject
      val source = cell["source"]!!.let { s -> if (s is JsonArray) s.joinToString("") { it.jsonPrimitive.content } else s.jsonPrimitive.content }
      JupyterCell(i, JupyterCellType.valueOf(cell["cell_type"]!!.jsonPrimitive.content.uppercase()), source,
                  cell["metadata"] as? JsonObject ?: JsonObject(emptyMap()))
    })
  }
}

open class JupyterOutputsBase {
  companion object {
    fun fromMessage(message: JupyterMessage): JupyterOutputsBase? = when (message.msgType) {
      "stream" -> JupyterStreamOutput(message.text.removeSuffix("\n").split("\n"))
      "execute_result", "error" -> JupyterOutputsBase()
      else -> null
    }
  }
}

class JupyterStreamOutput(val text: List<String>) : JupyterOutputsBase()
