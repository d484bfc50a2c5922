/*
 * Command-line jobs that drive notebook, plotting and cell-toggle code and print what they
 * observe. sqlCell registers data sources from a JSON file, then runs every notebook cell in order
 * through the project's JupyterTaskRunner and prints code, kernel replies and progress. plotKernel
 * writes a two-cell notebook that loads a CSV with pandas, runs its first cell, asks the kernel
 * for table info and then table data, and builds a frame from both. plotDescribe infers
 * pandas-like dtypes from a CSV locally and feeds the same frame builders. cellToggle toggles
 * visualization cells in a new editor and prints each cell's selection and hover state.
 */
package example

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotGridModelUtil
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.PlotSpecsUtil
import com.intellij.dataspell.jupyter.customCells.visualization.run.*
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.*
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.DataId
import com.intellij.scientific.tables.api.DSDataFrameInfo
import java.nio.file.Path
import kotlin.io.path.*
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*

private fun openNotebook(path: Path) =
  BackedNotebookVirtualFile(LocalFileSystem.getInstance().findFileByNioFile(path.toAbsolutePath()) ?: usage("no file $path"))

/**
 * Expects a notebook path and a JSON file whose top-level keys are data source names, each mapping
 * to an object with a required "url" and optional "id", "user" and "password".
 */
fun sqlCell(args: List<String>) {
  if (args.size != 2) usage("a notebook and a data source file expected")
  val file = openNotebook(Path.of(args[0]))
  val project = Project("notebook", file.file.parent.path)
  for ((name, source) in Json.parseToJsonElement(Path.of(args[1]).readText()).jsonObject) {
    // Every field must be a JSON primitive, since jsonPrimitive throws on a nested object or
    // array; numbers and booleans become their text.
    val s = source.jsonObject.mapValues { it.value.jsonPrimitive.content }
    // The id falls back to the data source name, so {"main": {"url": ...}} registers id "main"
    // with null user and password.
    DbPsiFacade.getInstance(project).addDataSource(LocalDataSource(name, s["id"] ?: name, s["url"] ?: usage("no url for $name"), s["user"], s["password"]))
  }
  val runner = project.service<JupyterTaskRunner>()
  // Each cell's run is awaited before the next starts, so output appears in notebook order and
  // later cells see what earlier ones defined.
  runBlocking {
    for (pointer in file.notebook.pointers) {
      println("cell ${pointer.get()!!.ordinal} [${pointer.get()!!.type}]")
      printRun(runner.run(runner.createTasks(file, pointer)))
      // Printed only when the status manager holds a state for this pointer.
      JupyterInlayProgressStatusManager.getInstance(project).states[pointer]?.let { println("  progress: $it") }
    }
  }
  project.close()
}

/**
 * Prints each task's code with "  python> " before every line, then the reply's stream output with
 * trailing whitespace removed (skipped if that leaves nothing), its result and its error, each
 * with "  kernel> " and null parts left out.
 */
private fun printRun(run: List<Pair<JupyterExecutionTask, KernelReply>>) {
  for ((task, reply) in run) {
    println(task.codeLines.prependIndent("  python> "))
    listOfNotNull(reply.stream.trimEnd().ifEmpty { null }, reply.result, reply.error).forEach { println(it.prependIndent("  kernel> ")) }
  }
}

/**
 * Takes one CSV path; blank lines are dropped, the first line is the header, and fields are split
 * on commas with no quote handling.
 */
fun plotDescribe(args: List<String>) {
  val lines = Path.of(args.singleOrNull() ?: usage("one CSV file expected")).readLines().filter { it.isNotBlank() }
  val header = lines.firstOrNull()?.split(',') ?: usage("empty CSV")
  val rows = lines.drop(1).map { it.split(',') }
  // The host's part (as pandas would): each column's dtype, missing numbers as NaN, missing others as None.
  val dtypes = header.indices.map { i ->
    val values = rows.mapNotNull { it.getOrNull(i)?.ifEmpty { null } }
    // Empty cells don't count, so "1","" gives int64, "1","2.5" float64 and "a","1" object; a
    // column with no values at all also gives int64, because all() holds on an empty list.
    if (values.all { it.toLongOrNull() != null }) "int64" else if (values.all { it.toDoubleOrNull() != null }) "float64" else "object"
  }
  // Each row starts with its index "0", "1", ... and is padded to the header width; for header
  // a,b, row "x" becomes ["0", "x", "NaN"] when b is int64, or "None" in its place when b is
  // object.
  val cells = rows.mapIndexed { r, row -> listOf("$r") + header.indices.map { row.getOrNull(it)?.ifEmpty { null } ?: if (dtypes[it] == "object") "None" else "NaN" } }
  val frame = LetsPlotGridModelUtil.buildDataFrame(DSTableRawData(DataId(), cells), DSDataFrameInfo(rows.size, header, dtypes))
  val description = PlotSpecsUtil.dumpAsJsonString(LetsPlotGridModelUtil.describeDataFrame(frame))
  println("description: $description")
  // Dumps the description to a JSON string, parses and converts it back, and prints the "shape"
  // entry read from that copy.
  println("shape after a JSON round trip: ${PlotSpecsUtil.convertJsonObject(PlotSpecsUtil.parseJsonString(description))["shape"]}")
  println("Vega-Lite values of the frame: ${LetsPlotGridModelUtil.toVegaLiteDataValues(frame)}")
  // Here columns hold only the cells that exist, so short rows give columns of different lengths;
  // an IllegalArgumentException from this conversion is printed instead of ending the job.
  try {
    println("Vega-Lite values of the CSV columns: ${PlotSpecsUtil.toVegaLiteDataValues(header.mapIndexed { i, n -> n to rows.mapNotNull { it.getOrNull(i) } })}")
  }
  catch (e: IllegalArgumentException) {
    println("CSV columns rejected: ${e.message}")
  }
}

/**
 * Expects a CSV path and the variable name that the pandas frame is bound to in the kernel.
 */
fun plotKernel(args: List<String>) {
  if (args.size != 2) usage("a CSV file and a variable name expected")
  val csv = Path.of(args[0]).toAbsolutePath()
  val variable = args[1]
  val notebook = createTempDirectory("plot-kernel").resolve("plot.ipynb")
  // The inner JsonPrimitive turns the path into a quoted, escaped literal that Python reads as a
  // string; the outer one escapes the whole cell source for the notebook JSON.
  notebook.writeText("""{"cells": [{"cell_type": "code", "source": ${JsonPrimitive("import pandas\n$variable = pandas.read_csv(${JsonPrimitive(csv.toString())})")}},
    {"cell_type": "code", "source": "", "metadata": {"visualization": {"variableName": ${JsonPrimitive(variable)}}}}]}""")
  val file = openNotebook(notebook)
  val project = Project("plot", notebook.parent.toString())
  val runner = project.service<JupyterTaskRunner>()
  runBlocking {
    // Only the first cell runs, so the variable exists in the kernel before the info and data
    // tasks ask for it.
    printRun(runner.run(runner.createTasks(file, file.notebook.pointers[0])))
    val info = CompletableDeferred<DSDataFrameInfo?>()
    val infoTask = JupyterTableInfoDataUpdateCallback.makeTask(variable, project, file, info)
    runner.run(listOf(infoTask))
    println("info task ended idle: ${infoTask.deferredResult!!.await()}")
    // Info is read only if the callback completed it, so a task that ended without filling it
    // yields null instead of suspending forever.
    val dsInfo = if (info.isCompleted) info.await() else null
    println(dsInfo?.let { "table info: ${it.tableType} ${it.rows} rows, columns ${it.columns.zip(it.dtypes)}" } ?: "no table info for $variable")
    // Without table info no frame can be built, so the data request is skipped.
    if (dsInfo == null) return@runBlocking
    val data = CompletableDeferred<DSTableRawData?>()
    runner.run(listOf(JupyterTableDataUpdateCallback.makeTask(variable, project, file, data)))
    // A null reply prints "no table data" and ends the block, leaving the project to be closed
    // after it.
    val rawData = data.await() ?: return@runBlocking println("no table data")
    println("table data: ${rawData.rows.size} rows")
    val frame = LetsPlotGridModelUtil.buildDataFrame(rawData, dsInfo)
    println("description: ${PlotSpecsUtil.dumpToJson(LetsPlotGridModelUtil.describeDataFrame(frame))}")
    val fromVariable = LetsPlotGridModelUtil.createDataFrameFromPyDebugValue(file.notebook.getCell(1), project, file.file)
    println("frame from the cell's variable: ${fromVariable?.let { "${it.rowsCount} rows, ${it.columns.map { c -> c.name }}" }}")
  }
  project.close()
}

/**
 * Expects a cell count followed by cell indices; each index is toggled in turn and the states of
 * all cells are printed after it.
 */
fun cellToggle(args: List<String>) {
  val count = args.firstOrNull()?.toIntOrNull() ?: usage("a cell count expected")
  val indices = args.drop(1).map { it.toIntOrNull() ?: usage("not a cell index: $it") }
  val project = Project("toggle", ".")
  val editor = Editor()
  // Installs count cells into the editor, which is made the project's selected text editor before
  // any toggle runs.
  val cells = NotebookCellInlayManager.install(editor, count)
  project.service<FileEditorManagerEx>().selectedTextEditor = editor
  runBlocking {
    for (index in indices) {
      updateVisualizationCell(JupyterCell(index), project)
      // Each cell prints as two letters, S for selected and H for hovered, "-" otherwise; e.g. "S-
      // --" means the first of two cells is selected and nothing is hovered.
      val states = (0 until count).map { cells.getCell(it)!! }.map { (if (it.isSelected.get()) "S" else "-") + (if (it.isHovered.get()) "H" else "-") }
      // An index outside 0 until count is still passed to updateVisualizationCell and is only
      // marked in the output.
      println("toggle $index: ${states.joinToString(" ")}${if (index !in 0 until count) " (no such cell in the editor)" else ""}")
    }
  }
}
