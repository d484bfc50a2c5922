// Stand-in for the data science tables plug-in: raw table data (the cell strings of each row, index first),
// its id and errors, and the grid loader that makes grid rows and columns (a blank-named index column first) of it.
package com.intellij.scientific.tables

import com.intellij.scientific.tables.api.DSDataFrameInfo

class DataId(start: Int = 0, count: Int = 1, name: String? = null)

class DSTableRawData(val dataId: DataId, val rows: List<List<String>>)

class DSTableDataException(message: String) : Exception(message)

class DSGridRow(rowNumber: Int, val values: List<String>)

class DSGridColumn(val name: String, val dtype: String, val position: Int) {
  val isNumeric: Boolean get() = Regex("u?int\\d*|float\\d*").matches(dtype.lowercase())
}

object DSGridLoader {
  fun createRows(data: DSTableRawData, startIndex: Int): List<DSGridRow> = data.rows.mapIndexed { i, row -> DSGridRow(startIndex + i, row) }

  fun createGridColumnsFromDSInfo(dsInfo: DSDataFrameInfo, rows: List<DSGridRow>): List<DSGridColumn> =
    listOf(DSGridColumn("", "index", 0)) + dsInfo.columns.mapIndexed { i, name -> DSGridColumn(name, dsInfo.dtypes[i], i + 1) }
}
