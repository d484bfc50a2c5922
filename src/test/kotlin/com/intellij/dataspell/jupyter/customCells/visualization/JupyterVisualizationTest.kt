/*
 * Tests the visualization helpers. Column descriptions and Vega-Lite row values are built from a
 * small DataFrame, and JSON parsing, conversion and dumping must round-trip. Other tests build a
 * data frame from a kernel variable's table info and raw data, check how the table callbacks
 * handle errors and unexpected output, and check selection and hover toggling of a cell. The
 * shared `frame` holds an index column, a Double column with NaN, a string column with null, a
 * Long column with null and an all-null column, one for each case the description must handle.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.charts.dataframe.DataFrame
import com.intellij.charts.dataframe.columns.Column
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotGridModelUtil
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.PlotSpecsUtil
import com.intellij.dataspell.jupyter.customCells.visualization.run.*
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskRunner
import com.intellij.jupyter.core.jupyter.connections.execution.message.*
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.api.DSDataFrameInfo
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class JupyterVisualizationTest {
  /**
   * The first column has an empty name; shape counts all five columns, while the description lists
   * only a to d.
   */
  private val frame = DataFrame(listOf(Column("", listOf(0L, 1L, 2L), true), Column("a", listOf(1.0, 2.0, Double.NaN), true),
                                       Column("b", listOf("x", "x", null), false), Column("c", listOf(1L, null, 3L), true),
                                       Column("d", listOf(null, null, null), false)))

  @Suppress("UNCHECKED_CAST")
  @Test
  fun `describes each column's kind and statistics`() {
    val description = LetsPlotGridModelUtil.describeDataFrame(frame)
    assertEquals(mapOf("rows" to 3, "columns" to 5), description["shape"])
    val columns = (description["columns"] as List<Map<String, Any?>>).associate { it["name"] to (it["kind"] to it["statistics"]) }
    assertEquals(listOf("a", "b", "c", "d"), columns.keys.toList())
    // NaN counts as a null: the values 1.0 and 2.0 give min 1, max 2, sum 3, mean 1.5 and two
    // unique values.
    assertEquals("numeric" to mapOf("nullCount" to 1, "min" to 1.0, "max" to 2.0, "mean" to 1.5, "sum" to 3.0, "uniqueCount" to 2), columns["a"])
    // "x" twice plus one null gives one unique value, with x occurring 2 times.
    assertEquals("discrete" to mapOf("nullCount" to 1, "uniqueCount" to 1, "mostCommon" to mapOf("x" to 2)), columns["b"])
    // Only the kind is checked for c; it is expected to be discrete even though its values are
    // Longs.
    assertEquals("discrete", columns["c"]!!.first)
    // A column of only nulls gets kind unknown and nothing but its null count.
    assertEquals("unknown" to mapOf("nullCount" to 3), columns["d"])
  }

  @Test
  fun `Vega-Lite values by row, unequal columns rejected`() {
    // Row 1 of `frame`: index 1, a 2.0, b "x", and null for both c and d.
    assertEquals(mapOf("" to 1L, "a" to 2.0, "b" to "x", "c" to null, "d" to null), LetsPlotGridModelUtil.toVegaLiteDataValues(frame)[1])
    // Lists are zipped by position into one object per row; the char becomes a JSON string.
    assertEquals("""[{"x":1,"y":true},{"x":null,"y":"c"}]""", PlotSpecsUtil.toVegaLiteDataValues(listOf("x" to listOf(1, null), "y" to listOf(true, 'c'))).toString())
    // Both helpers reject columns of unequal length with IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { PlotSpecsUtil.toVegaLiteDataValues(listOf("x" to listOf(1), "y" to listOf())) }
    assertThrows(IllegalArgumentException::class.java) { LetsPlotGridModelUtil.toVegaLiteDataValues(DataFrame(listOf(Column("x", listOf(1), true), Column("y", listOf(), true)))) }
  }

  @Test
  fun `JSON numbers and nulls convert back`() {
    // Integers must come back as Long, including the large one, which must stay exact; fractions
    // come back as Double and nulls are kept, also inside arrays.
    val map = PlotSpecsUtil.convertJsonObject(PlotSpecsUtil.parseJsonString("""{"i": 5, "l": 9007199254740993, "d": 1.5, "n": null, "a": [1, null, true, "s"], "o": {"x": 2}}"""))
    assertEquals(mapOf("i" to 5L, "l" to 9007199254740993L, "d" to 1.5, "a" to listOf(1L, null, true, "s"), "o" to mapOf("x" to 2L)), map)
    // Dumping the map and parsing it again must give an equal map.
    assertEquals(map, PlotSpecsUtil.convertJsonObject(PlotSpecsUtil.parseJsonString(PlotSpecsUtil.dumpAsJsonString(map))))
  }

  @Test
  fun `kernel table info and data build the data frame of a variable`() = runBlocking<Unit> {
    val dir = createTempDirectory("plots")
    val notebook = dir.resolve("plots.ipynb")
    notebook.writeText("""{"cells": [{"cell_type": "code", "source": "import pandas\ndf = pandas.DataFrame({'n': [1.5, None, 3.0], 's': ['<a>', None, 'b']})"},
      {"cell_type": "code", "source": "", "metadata": {"visualization": {"variableName": "df"}}}]}""")
    val project = Project("plots", dir.toString())
    val file = BackedNotebookVirtualFile(LocalFileSystem.getInstance().findFileByNioFile(notebook))
    val runner = project.service<JupyterTaskRunner>()
    // Running cell 0 defines `df` in the kernel: a float column and a string column, three rows
    // each.
    runner.run(runner.createTasks(file, file.notebook.pointers[0]))
    val info = CompletableDeferred<DSDataFrameInfo?>()
    val data = CompletableDeferred<DSTableRawData?>()
    // The two tasks fetch df's table info and raw data from the kernel, and each callback
    // completes its deferred from the output.
    runner.run(listOf(JupyterTableInfoDataUpdateCallback.makeTask("df", project, file, info), JupyterTableDataUpdateCallback.makeTask("df", project, file, data)))
    // pandas turns None in the float column into NaN, so it stays float64; the string column has
    // dtype object.
    assertEquals(listOf("float64", "object"), info.await()!!.dtypes)
    assertEquals(3, LetsPlotGridModelUtil.buildDataFrame(data.await()!!, info.await()!!).rowsCount)
    // Cell 1's visualization metadata names df, and a three-row frame can also be built from it
    // directly.
    assertEquals(3, LetsPlotGridModelUtil.createDataFrameFromPyDebugValue(file.notebook.getCell(1), project, file.file)!!.rowsCount)
    project.close()
    dir.toFile().deleteRecursively()
  }

  @Test
  fun `callbacks on error and on non-stream output`() {
    val info = CompletableDeferred<DSDataFrameInfo?>()
    val infoResult = CompletableDeferred<Boolean>()
    JupyterTableInfoDataUpdateCallback(info, infoResult).apply {
      // The execute_result carries no table info; the later ERROR status completes `info` with
      // null and `infoResult` with false.
      onUpdateOutput(JupyterMessage("execute_result", "{}"))
      onStatus(JupyterStatusMessage(JupyterExecutionState.ERROR))
    }
    assertTrue(info.isCompleted && info.getCompleted() == null && !infoResult.getCompleted())
    val data = CompletableDeferred<DSTableRawData?>()
    // A stream whose text holds no table completes the data with null instead of leaving it
    // pending.
    JupyterTableDataUpdateCallback(data).onUpdateOutput(JupyterMessage("stream", "no table here"))
    assertNull(data.getCompleted())
  }

  @Test
  fun `toggle selects a cell, then flips its hover`() = runBlocking {
    val project = Project("toggle", ".")
    val editor = Editor()
    val cells = NotebookCellInlayManager.install(editor, 2)
    project.service<FileEditorManagerEx>().selectedTextEditor = editor
    // Three updates of cell 1 select it, then turn its hover on and off again; the last update
    // names index 5, beyond the two installed cells, and leaves cell 1 unchanged.
    val states = listOf(1, 1, 1, 5).map {
      updateVisualizationCell(JupyterCell(it), project)
      cells.getCell(1)!!.let { c -> c.isSelected.get() to c.isHovered.get() }
    }
    assertEquals(listOf(true to false, true to true, true to false, true to false), states)
    // Selecting cell 1 leaves cell 0 unselected.
    assertFalse(cells.getCell(0)!!.isSelected.get())
  }
}
