// Stand-in for the Python tables commands: an executor on the kernel, and parsers of the HTML table pandas prints
// (to_html) and of the one-line JSON table info that the info command prints.
package com.intellij.scientific.py.tables.commands

import com.intellij.jupyter.core.jupyter.connections.execution.PythonKernel
import com.intellij.scientific.tables.DSTableDataException
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.DataId
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.Jsoup

class DSFrameAccessorCommandExecutor(private val frameAccessor: PythonKernel) : DSTableCommandExecutor {
  override fun execute(command: String): String? {
    val reply = frameAccessor.execute(command)
    return reply.stream.ifEmpty { null } ?: reply.error?.let { throw DSTableDataException(it) }
  }
}

fun parseTableHtmlToData(dataId: DataId, text: String): DSTableRawData {
  val table = Jsoup.parse(text).selectFirst("table.dataframe") ?: throw DSTableDataException("no table in the output")
  return DSTableRawData(dataId, table.select("tbody tr").map { row -> row.children().map { it.text() } })
}

fun String.parseDynamicDataFrameInfo(typeName: String): DSDataFrameInfo {
  val info = try {
    Json.parseToJsonElement(lines().first { it.isNotBlank() }).jsonObject
  }
  catch (e: Exception) {
    throw DSTableDataException("not a table info: $this")
  }
  if (info["type"]?.jsonPrimitive?.content != typeName) throw DSTableDataException("not a $typeName: ${info["type"]}")
  return DSDataFrameInfo(info["rows"]!!.jsonPrimitive.int, info["columns"]!!.jsonArray.map { it.jsonPrimitive.content },
                         info["dtypes"]!!.jsonArray.map { it.jsonPrimitive.content })
}
