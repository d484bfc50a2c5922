/*
 * Runs a data-input notebook cell in two stages. First, createTasksIfApplicable checks the cell's
 * table metadata. It returns either a task that raises a Python exception with a localized
 * message, or a task that carries the data source task data and the resolved table element under
 * option keys. Later, executeIfApplicable reads those keys back, skips tasks created before the
 * last interrupt, generates a statement over all the table's columns, and asks
 * JupyterSqlExecutorService for Python code. That code is returned as a follow-up execution task
 * for the same cell.
 */
package com.intellij.dataspell.jupyter.customCells.data.input.run

import com.intellij.database.dataSource.localDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.script.generator.dml.allColumns
import com.intellij.database.script.generator.dml.dmlGenerator
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.sql.run.JupyterDBSqlTaskData
import com.intellij.dataspell.jupyter.customCells.sql.run.JupyterSqlDataConsumerConfig
import com.intellij.dataspell.jupyter.customCells.sql.run.JupyterSqlExecutorService
import com.intellij.dataspell.jupyter.customCells.sql.run.getJupyterSqlData
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.data.input.getHasTableMetadata
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider.Util.getJupyterCellType
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.time.ZonedDateTime
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Open so that subclasses can override getDataConsumerConfig and change how the SQL result is
 * consumed.
 */
@ApiStatus.Internal
open class JupyterDataInputTableTaskExecutor : JupyterTaskExecutor {
  /**
   * Returns null when the cell is not a data-input cell or has no table mark, which leaves it to
   * other executors. Otherwise it returns a single-element list; a missing piece of metadata
   * yields an error task instead of null, so the user sees the message in the cell.
   */
  override fun createTasksIfApplicable(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    document: Document,
    cellPointer: NotebookIntervalPointer,
  ): List<JupyterExecutionTask>? {
    val interval = cellPointer.get() ?: return null
    if (getJupyterCellType(interval) != JupyterCellType.DATA_INPUT)
      return null

    // Outputs are cleared before the table-mark check, so a data-input cell without the mark also
    // loses its previous outputs.
    val nbCell = notebookVirtualFile.notebook.getCell(interval.ordinal).also {
      it.outputs = null  // Clear previous outputs
    }

    if (!nbCell.getHasTableMetadata()) return null  // No mark at all, means this cell should not be handled by us

    val tableMetadata = nbCell.getDataInputTableMetadata() ?: return null
    // The checks run in a fixed order: data source id, data source lookup, table path, variable
    // name. The first one that is missing picks the message key.
    val dataSourceUniqueId = tableMetadata.dataSourceUniqueId ?: return makeTaskWhichShowsError(
      cellPointer,
      notebookVirtualFile,
      project,
      "jupyter.sql.data.source.selection.error.no.data.source",
    )

    val dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceUniqueId)
                     ?: return makeTaskWhichShowsError(
                       cellPointer,
                       notebookVirtualFile,
                       project,
                       "jupyter.sql.current.data.source.selection.error",
                     )

    // Deserializing the path or finding the element can each give null, and both cases report the
    // no-table error.
    val tableElement = tableMetadata.tableObjectPath
                         ?.let { ObjectPath.deserialize(it) }?.let { dataSource.findElement(it) }
                       ?: return makeTaskWhichShowsError(
                         cellPointer,
                         notebookVirtualFile,
                         project,
                         "jupyter.sql.data.source.selection.error.no.table",
                       )

    val variableName = tableMetadata.variableName ?: return makeTaskWhichShowsError(
      cellPointer,
      notebookVirtualFile,
      project,
      "jupyter.sql.data.source.selection.error.no.variable.name",
    )

    // The creation time from generateNew is later compared with the notebook's lastInterruptedTime
    // to drop stale tasks.
    val dataSourceTask = JupyterDBSqlTaskData(dataSource, variableName, notebookVirtualFile.getJupyterSqlData().time.generateNew())

    // The option keys are the only channel through which executeIfApplicable receives the data
    // source task and the table element.
    val generateCodeTask = JupyterExecutionTask(
      document.getContentText(interval).toString(),
      JupyterExecutionTask.Options.cellExecution(cellPointer)
        .withData(dataSourceTaskKey, dataSourceTask)
        .withData(tableElementTaskKey, tableElement),
      { JupyterNotification.displayAndLogError(project, it) },
      notebookVirtualFile = notebookVirtualFile,
      virtualFileForSession = notebookVirtualFile,
      project = project,
    )

    return listOf(generateCodeTask)
  }

  /**
   * Returns null when either option key is absent, so tasks built by other executors are not
   * handled here.
   */
  override suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult? {
    val project = task.project ?: return JupyterTaskExecutorResult.Failed("project was disposed already")
    val dataSourceTask = task.options[dataSourceTaskKey] ?: return null
    val tableElement = task.options[tableElementTaskKey] ?: return null

    val sqlData = task.notebookVirtualFile.getJupyterSqlData()
    // For example, a task created at time 5 after an interrupt recorded at 7 satisfies 5 < 7. It
    // is reported as finished with no follow-up task, so nothing runs.
    if (dataSourceTask.creationTime < sqlData.lastInterruptedTime.value.toInt()) {
      // Skipping old or interrupted task
      return JupyterTaskExecutorResult.FinishedSuccessfully()
    }

    val dataSource = dataSourceTask.dataSource

    // processSqlRequest needs the local data source form, so without it the task fails rather than
    // running.
    val localDataSource = dataSource.localDataSource ?: return JupyterTaskExecutorResult.Failed("no localDataSource")
    val generator = dmlGenerator(dataSource.dbms)

    // The select over all columns is built against the data source's version, and the builder is
    // created for that DBMS and table.
    val selectBuilder = tableElement.allColumns().version(dataSource.version)
    val builder = DbImplUtilCore.createBuilderForUIExec(dataSource.dbms, tableElement)

    val query = generator.generate(selectBuilder.build(builder)).statement

    // getServiceAsync is a suspending lookup, which fits this suspend function.
    val executorService = (project as ComponentManagerEx).getServiceAsync(JupyterSqlExecutorService::class.java)

    // A null result from the service ends execution with null and produces no follow-up task.
    val pythonCode = executorService.processSqlRequest(
      localDataSource,
      query,
      dataSourceTask,
      task.notebookVirtualFile,
      getDataConsumerConfig(),
    ) ?: return null

    val cellPointer = task.options.cellPointer ?: return null
    // The follow-up task runs the generated Python code in the same cell. It is stamped with the
    // current time under the progress manager's start-time key.
    val executePythonCodeTask = JupyterExecutionTask(
      pythonCode,
      JupyterExecutionTask.Options.cellExecution(cellPointer).withData(JupyterInlayProgressStatusManager.keyStartTime, ZonedDateTime.now()),
      { JupyterNotification.displayAndLogError(project, it) },
      notebookVirtualFile = task.notebookVirtualFile,
      virtualFileForSession = task.virtualFileForSession,
      project = project,
    )
    return JupyterTaskExecutorResult.FinishedSuccessfully(executePythonCodeTask)
  }

  open fun getDataConsumerConfig(): JupyterSqlDataConsumerConfig = JupyterSqlDataConsumerConfig.defaultConfig

  /**
   * Does nothing, so canceling leaves no state here to undo.
   */
  override fun onTasksCanceled(taskWithError: JupyterExecutionTask, canceledTasks: List<JupyterExecutionTask>) {
  }

  override fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
  }

  /**
   * Wraps the localized message in Python code that raises an exception. The error then surfaces
   * through normal cell execution and the error callback.
   */
  private fun makeTaskWhichShowsError(
    cellPointer: NotebookIntervalPointer,
    notebookVirtualFile: BackedNotebookVirtualFile,
    project: Project,
    errorMessageKey: String,
  ): List<JupyterExecutionTask> {
    return listOf(
      JupyterExecutionTask(
        JupyterCodeWrapper.raisePythonException(
          JupyterCustomCellsBundle.message(errorMessageKey),
        ),
        JupyterExecutionTask.Options.cellExecution(cellPointer),
        { JupyterNotification.displayAndLogError(project, it) },
        notebookVirtualFile = notebookVirtualFile,
        virtualFileForSession = notebookVirtualFile,
        project = project,
      )
    )
  }
}
