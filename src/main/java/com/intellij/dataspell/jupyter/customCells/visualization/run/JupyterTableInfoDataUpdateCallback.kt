/*
 * Builds a pre-execution Jupyter task that sends the kernel a command describing one named
 * variable, then parses the kernel's stream output into a pandas data-frame description. makeTask
 * creates a Boolean deferred and hands it to both the callback and the task, so the callback's
 * status handling also settles the task's result. onUpdateOutput settles the caller's
 * tableInfoDeferred with the parsed info, or with null when there is no usable text or parsing
 * fails. Because CompletableDeferred.complete takes effect only once, the first output received
 * decides the info value.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.run

import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotGridModelUtil
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.openapi.project.Project
import com.intellij.scientific.py.tables.commands.parseDynamicDataFrameInfo
import com.intellij.scientific.tables.DSTableDataException
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableDataType
import kotlinx.coroutines.CompletableDeferred

class JupyterTableInfoDataUpdateCallback(
    private val tableInfoDeferred: CompletableDeferred<DSDataFrameInfo?>,
    private val result: CompletableDeferred<Boolean> = CompletableDeferred()
) : JupyterExecutionCallbackAdapter() {

    /**
     * IDLE settles the result as true and ERROR as false, and finalizeCallback runs in both cases;
     * every other state, such as BUSY, is ignored.
     */
    override fun onStatus(message: JupyterStatusMessage) = when (message.executionState) {
        JupyterExecutionState.IDLE -> {
            result.complete(true)
            finalizeCallback()
        }

        JupyterExecutionState.ERROR -> {
            result.complete(false)
            finalizeCallback()
        }

        else -> Unit
    }

    override fun onUpdateOutput(message: JupyterMessage) {
        val out = JupyterOutputsBase.fromMessage(message)
        val commandResult: String = when (out) {
            is JupyterStreamOutput -> {
                // Stream lines are joined with newlines plus a trailing one, so ["a", "b"] becomes
                // "a\nb\n".
                out.text.joinToString("\n", postfix = "\n")
            }

            else -> ""
        }

        // Any non-stream output maps to an empty string and settles the info as null; a later
        // stream output cannot then replace it.
        if (commandResult.isEmpty()) {
            tableInfoDeferred.complete(null)
            return@onUpdateOutput
        }
        // The table type is fixed to pandas, and its short name tells the parser which format to
        // read.
        val dataFrameType = DSTableDataType.PANDAS_DATA_FRAME
        try {
            val dataFrameInfo =
                commandResult.parseDynamicDataFrameInfo(dataFrameType.typeDataWithDocumentation.shortName)
            dataFrameInfo.tableType = dataFrameType
            tableInfoDeferred.complete(dataFrameInfo)
        } catch (e: DSTableDataException) {
            tableInfoDeferred.complete(null)
        }
    }

    companion object {
        internal fun makeTask(
            variableName: String,
            project: Project,
            notebookVirtualFile: BackedNotebookVirtualFile,
            tableInfoDeferred: CompletableDeferred<DSDataFrameInfo?>
        ): JupyterExecutionTask {
            // The same deferred goes to the callback and to the task, which ties the kernel's
            // status to the task's outcome.
            val result = CompletableDeferred<Boolean>()

            val code = LetsPlotGridModelUtil.getCommandForDsInfo(
                variableName,
                project,
                notebookVirtualFile.file
            )
            return JupyterExecutionTask(
                codeLines = code,
                JupyterExecutionTask.Options.preExecution(),
                exceptionCallback = { JupyterNotification.displayAndLogError(project, it) },
                callbacks = listOf(
                    JupyterTableInfoDataUpdateCallback(
                        tableInfoDeferred,
                        result
                    )
                ),
                notebookVirtualFile = notebookVirtualFile,
                virtualFileForSession = notebookVirtualFile,
                project = project,
                deferredResult = result
            )
        }
    }

}
