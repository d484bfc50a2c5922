/*
 * Runs the command from getCommandForUploadData on the kernel and turns its streamed output into
 * table data. makeTask creates a Boolean deferred and hands it both to the execution task as
 * deferredResult and to this callback. Output messages complete tableDataDeferred with parsed data
 * or null, and status messages complete that shared deferred, true on IDLE and false on ERROR.
 * Because a CompletableDeferred takes only its first completion, later outputs or statuses cannot
 * change either value.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.run

import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotGridModelUtil
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.project.Project
import com.intellij.scientific.py.tables.commands.parseTableHtmlToData
import com.intellij.scientific.tables.DSTableDataException
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.DataId
import kotlinx.coroutines.CompletableDeferred

class JupyterTableDataUpdateCallback(
  private val tableDataDeferred: CompletableDeferred<DSTableRawData?>,
  private val result: CompletableDeferred<Boolean> = CompletableDeferred(),
) : JupyterExecutionCallbackAdapter() {

  /**
   * States other than IDLE and ERROR leave both deferreds pending, and finalizeCallback runs only
   * for those two.
   */
  override fun onStatus(message: JupyterStatusMessage) {
    when (message.executionState) {
      JupyterExecutionState.IDLE -> {
        result.complete(true) // Task completed, result in tableDataDeferred.
        finalizeCallback.invoke() // Call finalize callback to do clean up
      }
      JupyterExecutionState.ERROR -> {
        result.complete(false) // Task completed, result is absent.
        finalizeCallback.invoke() // Call finalize callback to do clean up
      }
      else -> {

      }
    }
  }

  override fun onUpdateOutput(message: JupyterMessage) {
    val out = JupyterOutputsBase.fromMessage(message)
    // Stream text lines are joined with a trailing newline, so ["a", "b"] becomes "a\nb\n" and
    // even an empty list gives "\n", which still goes to the parser.
    val commandResult = if (out is JupyterStreamOutput) {
      out.text.joinToString(separator = "\n", postfix = "\n")
    } else "" // Empty string means failure
    if (commandResult.isEmpty()) {
      tableDataDeferred.complete(null)
    } else {
      try {
        val rawData = parseTableHtmlToData(DataId(), commandResult)
        // tableDataDeferred has either result or null
        tableDataDeferred.complete(rawData)
      }
      catch (e: DSTableDataException) {
        // A parse failure is turned into null rather than thrown, so a caller awaiting
        // tableDataDeferred sees no data instead of an exception.
        tableDataDeferred.complete(null)
      }
    }
  }

  companion object {
    internal fun makeTask(
      variableName: String,
      project: Project,
      notebookVirtualFile: BackedNotebookVirtualFile,
      tableDataDeferred: CompletableDeferred<DSTableRawData?>,
    ): JupyterExecutionTask {
      // The same instance goes to the callback and to deferredResult, so the task's result
      // resolves when the callback sees IDLE or ERROR.
      val result = CompletableDeferred<Boolean>()

      val code = LetsPlotGridModelUtil.getCommandForUploadData(
        variableName, 0, 10_000, project, notebookVirtualFile.getFile())

      return JupyterExecutionTask(
        code,
        JupyterExecutionTask.Options.preExecution(),
        { e: Exception -> JupyterNotification.displayAndLogError(project, e) },
        listOf(JupyterTableDataUpdateCallback(tableDataDeferred, result)),
        notebookVirtualFile,
        notebookVirtualFile,
        project,
        deferredResult = result,
      )
    }
  }
}
