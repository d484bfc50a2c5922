// Stand-in for the data grid's chart conversion: grid rows and columns to a data frame; cells of numeric columns become
// Long or Double, "NaN" becomes Double.NaN and "None" null.
package com.intellij.grid.charts.impl

import com.intellij.charts.dataframe.DataFrame
import com.intellij.charts.dataframe.columns.Column
import com.intellij.scientific.tables.DSGridColumn
import com.intellij.scientific.tables.DSGridRow

object DataGridConversionUtil {
  fun getDataFrame(rows: List<DSGridRow>, columns: List<DSGridColumn>): DataFrame = DataFrame(columns.map { column ->
    Column(column.name, rows.map { convert(it.values.getOrNull(column.position), column.isNumeric) }, column.isNumeric)
  })

  private fun convert(text: String?, numeric: Boolean): Any? = when {
    text == null || text == "None" -> null
    text == "NaN" -> Double.NaN
    numeric -> text.toLongOrNull() ?: text.toDoubleOrNull() ?: text
    else -> text
  }
}
