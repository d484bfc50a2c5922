// Stand-in for the Python tables utilities: the table type of a debug value, by its Python type.
package com.intellij.scientific.py.tables.util

import com.intellij.scientific.tables.api.DSTableDataType
import com.jetbrains.python.debugger.values.DataFrameDebugValue

fun getDSTableDataType(value: DataFrameDebugValue): DSTableDataType? =
  DSTableDataType.entries.firstOrNull { it.typeDataWithDocumentation.shortName == value.type }
