// Stand-in for the data science tables API: data frame info, table types, table text, the provider factory and the
// command executor.
package com.intellij.scientific.tables.api

import com.intellij.openapi.project.Project
import com.intellij.scientific.py.tables.providers.DSTableDataAbstractProvider

class DSDataFrameInfo(val rows: Int, val columns: List<String>, val dtypes: List<String>) {
  var tableType: DSTableDataType? = null
}

class DSTableTypeData(val shortName: String)

enum class DSTableDataType(val typeDataWithDocumentation: DSTableTypeData) {
  PANDAS_DATA_FRAME(DSTableTypeData("DataFrame"))
}

class DSTableText

interface DSTableCommandExecutor {
  /** Runs a command; returns what it printed. */
  fun execute(command: String): String?
}

object TableDataProviderFactory {
  fun getTableDataProvider(project: Project, type: DSTableDataType, text: DSTableText): DSTableDataAbstractProvider = DSTableDataAbstractProvider(type)
}
