// Stand-in for the charts plug-in's data frame: named columns; the first column's length is the row count.
package com.intellij.charts.dataframe

import com.intellij.charts.dataframe.columns.Column

class DataFrame(val columns: List<Column<*>>) {
  val rowsCount: Int get() = columns.firstOrNull()?.size ?: 0
  val columnsCount: Int get() = columns.size
}
