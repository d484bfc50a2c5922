// Stand-in for the charts plug-in's data frame column: a named list of values, numerical or not.
package com.intellij.charts.dataframe.columns

class Column<T>(val name: String, private val values: List<T>, val isNumerical: Boolean) : AbstractList<T>() {
  override val size: Int get() = values.size

  override fun get(index: Int): T = values[index]
}
