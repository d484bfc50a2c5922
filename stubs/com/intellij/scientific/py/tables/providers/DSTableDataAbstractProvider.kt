// Stand-in for the Python tables provider: runs the table commands through an executor and parses what they print.
package com.intellij.scientific.py.tables.providers

import com.intellij.jupyter.py.variables.TableCommand
import com.intellij.scientific.py.tables.commands.parseDynamicDataFrameInfo
import com.intellij.scientific.py.tables.commands.parseTableHtmlToData
import com.intellij.scientific.tables.DSTableDataException
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.DataId
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataType
import com.jetbrains.python.debugger.pydev.tables.PyDevCommandParameters
import com.jetbrains.python.tables.TableCommandType

open class DSTableDataAbstractProvider(private val type: DSTableDataType) {
  fun loadDynamicTableDataFrameInfo(executor: DSTableCommandExecutor, name: String, evaluationExpression: String): DSDataFrameInfo =
    run(executor, TableCommand.buildCommand(evaluationExpression, TableCommandType.DF_INFO, null))
      .parseDynamicDataFrameInfo(type.typeDataWithDocumentation.shortName).also { it.tableType = type }

  fun loadDynamicTableData(executor: DSTableCommandExecutor, dataId: DataId, name: String, x: String?, start: Int, end: Int): DSTableRawData =
    parseTableHtmlToData(dataId, run(executor, TableCommand.buildCommand(name, TableCommandType.SLICE, PyDevCommandParameters(start, end, x))))

  private fun run(executor: DSTableCommandExecutor, command: String) = executor.execute(command) ?: throw DSTableDataException("no output")
}
