/*
 * Turns a data frame variable from a running Python notebook session into an in-IDE DataFrame, and
 * describes or flattens that DataFrame for a Lets-Plot grid. getPyDebugValue finds the debug value
 * named in the cell's visualization metadata. createDataFrameFromPyDebugValue then loads its frame
 * info and rows through a table data provider and hands both to buildDataFrame. describeDataFrame
 * classifies each column and attaches statistics, while toVegaLiteDataValues turns the frame into
 * one map per row. The two command builders produce Python source that runs a table info or slice
 * command on a named variable.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import com.intellij.charts.dataframe.DataFrame
import com.intellij.charts.dataframe.columns.Column
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadata
import com.intellij.grid.charts.impl.DataGridConversionUtil
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.py.debugger.JupyterDebugProcess
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.jupyter.py.variables.PythonCodeBuilder
import com.intellij.jupyter.py.variables.TableCommand
import com.intellij.jupyter.py.variables.UpdatePolicyCommand
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.scientific.py.tables.commands.DSFrameAccessorCommandExecutor
import com.intellij.scientific.py.tables.providers.DSTableDataAbstractProvider
import com.intellij.scientific.py.tables.util.getDSTableDataType
import com.intellij.scientific.tables.DSGridLoader
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.DataId
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableText
import com.intellij.scientific.tables.api.TableDataProviderFactory
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import com.jetbrains.python.debugger.pydev.tables.PyDevCommandParameters
import com.jetbrains.python.tables.TableCommandType

object LetsPlotGridModelUtil {
  // Column dtypes:
  private const val DTYPE_NUMERIC = "numeric"
  /**
   * Used for columns that are not numerical, and for numerical columns where some value fails to
   * convert through asNumeric.
   */
  private const val DTYPE_DISCRETE = "discrete" // vs. continuous
  private const val DTYPE_UNKNOWN = "unknown"

  // JSON attributes:
  const val DATA_SHAPE = "shape"
  /**
   * Top-level keys of the map returned by describeDataFrame.
   */
  const val COL_DESCR = "columns"

  // -- metadata - ---------------------------------------------------------------------------------------------------------------------------

  fun describeDataFrame(dataFrame: DataFrame): Map<String, Any?> {
    // The shape counts every column, so a frame with a blank-named column reports more columns
    // than appear in the description list below.
    val rowCount = dataFrame.rowsCount
    val columnCount = dataFrame.columnsCount

    // return data in LetsPlotGridModel format //

    val columnDescriptionList = dataFrame.columns
      .filter { it.name.isNotBlank() }
      .map { col ->
        val dataKind = columnKind(col)

        // ToDo: no need to calculate full data statistics (on backend).
        // ToDo: use CompletableFuture and (optionally) cancel it.
        val stats = calculateStatistics(col, dataKind)
        // For example, a price column gives a map with name "price", kind "numeric" and its
        // statistics map.
        mapOf("name" to col.name, "kind" to dataKind, "statistics" to stats)
      }

    return mapOf(
      DATA_SHAPE to mapOf("rows" to rowCount, "columns" to columnCount),
      COL_DESCR to columnDescriptionList
    )
  }

  private fun columnKind(column: Column<*>): String {
    // A column with no values, or only nulls, is "unknown", so calculateStatistics returns nothing
    // but nullCount for it.
    if (column.firstOrNull { it != null } == null) {
      return DTYPE_UNKNOWN
    }

    return when {
      column.isNumerical -> {
        // The isNumerical flag alone is not enough: every value must convert through asNumeric, so
        // a string such as "3.5" passes but "n/a" makes the column discrete.
        when (column.all { isNumeric(it) }) {
          true -> DTYPE_NUMERIC
          else -> DTYPE_DISCRETE
        }
      }

      else -> DTYPE_DISCRETE
    }
  }

  private fun isNumeric(x: Any?): Boolean {
    return asNumeric(x) != null
  }

  private fun asNumeric(x: Any?): Double? {
    if (x is Number) {
      return x.toDouble()
    }
    if (x is String) {
      return x.toDoubleOrNull()
    }
    return null
  }

  private fun calculateStatistics(values: Column<*>, dataKind: String): Map<String, Any?> {
    // The sequence is lazy, so each count and aggregate below walks the column again.
    val nonNullValues = values.asSequence().filter { it != null && it != Double.NaN }
    val nonNullValuesCount = nonNullValues.count()

    // For example, 10 values of which 3 are null give nullCount 3.
    val commonStat = mapOf(
      "nullCount" to (values.size - nonNullValuesCount),
    )
    if (nonNullValuesCount == 0) {
      return commonStat
    }

    return commonStat + when (dataKind) {
      DTYPE_NUMERIC -> {
        // min and max cannot throw here, because the zero-count case already returned above.
        val numValues = nonNullValues.mapNotNull { value -> asNumeric(value) }
        mapOf(
          "min" to numValues.min(),
          "max" to numValues.max(),
          "mean" to numValues.average(),
          "sum" to numValues.sum(),
          "uniqueCount" to numValues.distinct().count()
        )
      }

      // groupingBy counts occurrences and the top five are kept, e.g. a,b,a,c,a,b gives mostCommon
      // {a=3, b=2, c=1}.
      DTYPE_DISCRETE -> {
        mapOf(
          "uniqueCount" to nonNullValues.distinct().count(),
          "mostCommon" to nonNullValues
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(5)
            .associate { it.key to it.value }
        )
      }

      else -> {
        // An "unknown" column, or any other kind, adds nothing beyond nullCount.
        emptyMap()
      }
    }
  }

  /**
   * Numbers and booleans keep their type and other values become their toString text. If two
   * columns share a name, the later one overwrites the earlier one in the row map.
   */
  internal fun toVegaLiteDataValues(dataFrame: DataFrame): List<Any> {
    if (dataFrame.columns.isEmpty()) {
      return emptyList()
    }
    // A length mismatch throws IllegalArgumentException before any row is built.
    require(dataFrame.columns.all { it.size == dataFrame.rowsCount }) { "All columns must have the same number of rows." }

    // To process some kind of "lazy" DataFrame we iterate here by rows first:
    val array = mutableListOf<Any>()
    for (rowIndex in 0 until dataFrame.rowsCount) {
      val rowObj = hashMapOf<String, Any?>()
      for (column in dataFrame.columns) {
        val name = column.name
        val value = column.get(rowIndex)
        rowObj[name] = when {
          value == null -> null
          value is Number -> value
          value is Boolean -> value
          else -> value.toString()
        }
      }
      array.add(rowObj)
    }
    return array
  }

  /**
   * Returns null when no matching variable is found or its table data type is not recognised.
   * Otherwise it makes two requests through the same command executor: first the frame info, then
   * the data.
   */
  fun createDataFrameFromPyDebugValue(selectedCell: JupyterCell, project: Project, notebookVirtualFile: VirtualFile): DataFrame? {
    val pyDataFrame = getPyDebugValue(selectedCell, project, notebookVirtualFile) ?: return null
    val frameAccessor = pyDataFrame.frameAccessor
    val commandExecutor: DSTableCommandExecutor = DSFrameAccessorCommandExecutor(frameAccessor)
    val dsTableDataType: DSTableDataType = getDSTableDataType(pyDataFrame) ?: return null
    val tableDataProvider = TableDataProviderFactory.getTableDataProvider(project, dsTableDataType, DSTableText())
    tableDataProvider as DSTableDataAbstractProvider
    val dsInfo: DSDataFrameInfo = tableDataProvider.loadDynamicTableDataFrameInfo(
      commandExecutor,
      pyDataFrame.evaluationExpression,
      pyDataFrame.evaluationExpression
    )

    val dataId = DataId(0, 1, null)
    // Requests rows from 0 up to the row count reported in dsInfo, so the whole frame is loaded in
    // one call.
    val data: DSTableRawData = tableDataProvider.loadDynamicTableData(
      commandExecutor,
      dataId,
      pyDataFrame.getName(),
      null,
      0,
      dsInfo.rows
    )
    return buildDataFrame(data, dsInfo)
  }

  internal fun getPyDebugValue(
    selectedCell: JupyterCell,
    project: Project,
    notebookVirtualFile: VirtualFile
  ): DataFrameDebugValue? {

    // Try the name of variable from the visualization metadata:
    val visualizationMetadata = selectedCell.getVisualizationMetadata() ?: return null

    // Metadata without a variable name yields null, so no lookup is attempted.
    val variableName = visualizationMetadata.variableName ?: return null


    // Get PyDataFrame by name from the global Python variables:

    val globalPythonVariables = project.service<JupyterRuntimeEnvService>()
      .getGlobalPythonVariables(notebookVirtualFile, project) ?: return null

    // Only XValueNodeImpl nodes whose container is a DataFrameDebugValue are considered, and the
    // first one whose name matches wins.
    return globalPythonVariables
      .asSequence()
      .mapNotNull { (it as? XValueNodeImpl)?.valueContainer as? DataFrameDebugValue }
      .firstOrNull { it.name == variableName }
  }

  internal fun buildDataFrame(
    data: DSTableRawData,
    dsInfo: DSDataFrameInfo
  ): DataFrame {
    // Rows come from the raw data, and columns come from dsInfo, so the column layout follows the
    // info request rather than the loaded rows.
    val rows = DSGridLoader.createRows(data, 0)
    val columns = DSGridLoader.createGridColumnsFromDSInfo(dsInfo, rows)
    return DataGridConversionUtil.getDataFrame(rows, columns)
  }

  internal fun getCommandForDsInfo(
    variableName: String,
    project: Project,
    notebookFile: VirtualFile
  ): String {
    // Builds one Python snippet in a fixed order: helper setup, update policy, the no-bytecode
    // prefix, the pydev_jupyter_vars import, and finally the DF_INFO table command on the
    // variable.
    return PythonCodeBuilder().addCode(JupyterDebugProcess.createHelpersCommand(project, notebookFile))
      .addCode(UpdatePolicyCommand.buildCommand())
      .addDoNotWriteBytecodePrefix()
      .addCode("import pydev_jupyter_vars")
      .addCode(
        TableCommand.buildCommand(
          variableName,
          TableCommandType.DF_INFO,
          null
        )
      )
      .build()
  }

  internal fun getCommandForUploadData(
    variableName: String,
    startRow: Int,
    endRow: Int,
    project: Project,
    notebookFile: VirtualFile
  ): String {
    // Carries startRow and endRow into the SLICE command.
    val loadDataTableCommandParameters = PyDevCommandParameters(startRow, endRow, null)

    // Uses the same preamble as getCommandForDsInfo but ends with a SLICE command over the given
    // row range.
    return PythonCodeBuilder().addCode(JupyterDebugProcess.createHelpersCommand(project, notebookFile))
      .addCode(UpdatePolicyCommand.buildCommand())
      .addDoNotWriteBytecodePrefix()
      .addCode("import pydev_jupyter_vars")
      .addCode(
        TableCommand.buildCommand(
          variableName,
          TableCommandType.SLICE,
          loadDataTableCommandParameters
        )
      )
      .build()
  }
}
