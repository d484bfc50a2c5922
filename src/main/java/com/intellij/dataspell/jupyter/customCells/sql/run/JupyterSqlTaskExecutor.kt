/*
 * Turns SQL notebook cells into Jupyter execution tasks in two stages. When a cell is queued, the
 * executor checks the feature switch and the cell type, then reads the cell's SQL metadata. It
 * attaches database-backed or dataframe-backed task data stamped with a fresh creation time, or it
 * queues a Python-raising error task if the metadata is incomplete. At run time it compares that
 * stamp with the notebook's last interrupt time, awaits the cell source and drives the inlay
 * progress start/stop calls on the EDT. It returns the generated Python as a follow-up task.
 * Interrupting only records a new interrupt time, so tasks created earlier finish as no-ops.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.database.dataSource.DataSourceFun
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.sql.JupyterSqlPluginSettings
import com.intellij.dataspell.jupyter.customCells.sql.fus.DSSQLCellDataProviderCollector
import com.intellij.dataspell.jupyter.customCells.sql.metadata.getSqlMetadataOrDefault
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.util.io.await
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Left open so subclasses can supply their own dataConsumerConfig.
 */
open class JupyterSqlTaskExecutor : JupyterTaskExecutor {
  override fun createTasksIfApplicable(project: Project,
                                       notebookVirtualFile: BackedNotebookVirtualFile,
                                       document: Document,
                                       cellPointer: NotebookIntervalPointer): List<JupyterExecutionTask>? {
    // Returning null means this executor does not handle the cell.
    if (!isEnabled()) return null
    // The pointer can lose its interval, for example when the cell was deleted after queuing.
    val interval = cellPointer.get() ?: return null
    if (JupyterCellLinesProvider.Util.getJupyterCellType(interval) != JupyterCellType.SQL) return null
    val cell = notebookVirtualFile.notebook.getCell(interval.ordinal)
    // Previous outputs are cleared before any task is built, including the error tasks below.
    cell.outputs = null
    val sqlMetadata = cell.getSqlMetadataOrDefault()
    val dataName = sqlMetadata.dataSourceName
    val dataFrameName = sqlMetadata.variableName
    // Without a target variable there is nowhere to store the result. The problem is reported as a
    // task that raises in the kernel, so it shows up as that cell's output.
    if (dataFrameName == null) return makeTaskWhichShowsError(cellPointer,
                                                              notebookVirtualFile,
                                                              project,
                                                              JupyterCustomCellsBundle.message("jupyter.sql.data.source.selection.error.no.variable.name"))
    // No data source name means the query runs against dataframes in the session. The fresh time
    // is the stamp later compared against the last interrupt time.
    val taskData = if (dataName == null) {
      JupyterDataFrameSqlTaskData(dataFrameName, notebookVirtualFile.getJupyterSqlData().time.generateNew())
    }
    else {
      // An unknown data source name also becomes a Python-raising error task, with the name
      // included in the message.
      val defaultDataSource = project.findDataBaseByName(dataName) ?: return makeTaskWhichShowsError(cellPointer,
                                                                                                    notebookVirtualFile,
                                                                                                    project,
                                                                                                    JupyterCustomCellsBundle.message(
                                                                                                      "jupyter.sql.data.source.selection.error",
                                                                                                      dataName,
                                                                                                    ))

      JupyterDBSqlTaskData(defaultDataSource, dataFrameName, notebookVirtualFile.getJupyterSqlData().time.generateNew())
    }

    // The task carries the cell text as its source, with the SQL task data under its key so
    // executeIfApplicable can retrieve it through getSqlData.
    return listOf(JupyterExecutionTask(
      document.getContentText(interval).toString(),
      JupyterExecutionTask.Options.cellExecution(cellPointer).withData(JupyterSqlTaskData.keyJupyterSqlTaskData, taskData),
      { e -> JupyterNotification.displayAndLogError(project, e) },
      notebookVirtualFile = notebookVirtualFile,
      virtualFileForSession = notebookVirtualFile,
      project = project
    ))
  }

  override suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult? {
    // Tasks without SQL data are not handled here. This includes the Python tasks returned by
    // makePythonTask, so this executor never re-processes its own output.
    val sqlTaskData = task.getSqlData() ?: return null
    val project = task.project ?: return JupyterTaskExecutorResult.Failed("project was disposed already")

    val sqlData = task.notebookVirtualFile.getJupyterSqlData()

    // A task stamped before the latest interruptExecution call was queued before the user stopped
    // the notebook. It is finished with no follow-up tasks instead of being run.
    if (sqlTaskData.creationTime < sqlData.lastInterruptedTime.value) return JupyterTaskExecutorResult.FinishedSuccessfully(arrayOf())


    // Every task carrying SQL data is built with cellExecution(cellPointer) in
    // createTasksIfApplicable.
    val cellPointer = task.options.cellPointer!!
    // The queued start time, when present, keeps the inlay timer consistent; otherwise timing
    // starts now.
    val startTime = task.options.get(JupyterInlayProgressStatusManager.keyStartTime) ?: ZonedDateTime.now()

    val sqlCode = task.source.await()
    // An empty or blank cell is shown as started and immediately stopped with OK, so the inlay
    // still reports a finished run.
    if (sqlCode.isNullOrBlank()) {
      withContext(Dispatchers.EDT) {
        JupyterInlayProgressStatusManager.getInstance(project).executionStarted(cellPointer, task.notebookVirtualFile, startTime)
        JupyterInlayProgressStatusManager.getInstance(project).executionStopped(cellPointer, task.notebookVirtualFile, JupyterExecutionStatus.OK)
      }
      return JupyterTaskExecutorResult.FinishedSuccessfully(arrayOf())
    }

    // The task data class is logged, so database and dataframe runs are counted separately.
    DSSQLCellDataProviderCollector.logSqlCellStarted(sqlTaskData::class.java)
    return when (sqlTaskData) {
      is JupyterDBSqlTaskData -> {
        val datasource = sqlTaskData.dataSource
        // This failure occurs before executionStarted, so no progress inlay is left running.
        val localDataSource = DataSourceFun.getLocalDataSource(datasource) ?: return JupyterTaskExecutorResult.Failed("no localDataSource")

        withContext(Dispatchers.EDT) {
          JupyterInlayProgressStatusManager.getInstance(project).executionStarted(cellPointer, task.notebookVirtualFile, startTime)
        }
        val sqlExecutorService = project.serviceAsync<JupyterSqlExecutorService>()
        // A null result means nothing remains to run in the kernel, so progress is stopped here
        // with OK.
        val pythonCode = sqlExecutorService.processSqlRequest(localDataSource, sqlCode, sqlTaskData, task.notebookVirtualFile, dataConsumerConfig)
        if (pythonCode != null) {
          // Progress is not stopped here; the follow-up Python task inherits the start time and
          // ends the run.
          makePythonTask(pythonCode, task, project, cellPointer, startTime)
        }
        else {
          withContext(Dispatchers.EDT) {
            JupyterInlayProgressStatusManager.getInstance(project).executionStopped(cellPointer, task.notebookVirtualFile, JupyterExecutionStatus.OK)
          }
          JupyterTaskExecutorResult.FinishedSuccessfully(arrayOf())
        }
      }
      is JupyterDataFrameSqlTaskData -> {
        withContext(Dispatchers.EDT) {
          JupyterInlayProgressStatusManager.getInstance(project).executionStarted(cellPointer, task.notebookVirtualFile, startTime)
        }
        // The generated Python assigns the query result to the variable named in the cell
        // metadata.
        val pythonCode = generateSqlToDataFrame(sqlCode, sqlTaskData.variableName)
        makePythonTask(pythonCode, task, project, cellPointer, startTime)
      }
    }
  }

  private fun makePythonTask(pythonCode: String,
                             task: JupyterExecutionTask,
                             project: Project,
                             cellPointer: NotebookIntervalPointer,
                             startTime: ZonedDateTime): JupyterTaskExecutorResult {
    // Only the start time is attached, not the SQL task data, so this task is executed as plain
    // Python.
    val pythonTask = JupyterExecutionTask(pythonCode,
                                          JupyterExecutionTask.Options.cellExecution(cellPointer)
                                            .withData(JupyterInlayProgressStatusManager.keyStartTime, startTime),
                                          { e -> JupyterNotification.displayAndLogError(project, e) },
                                          notebookVirtualFile = task.notebookVirtualFile,
                                          virtualFileForSession = task.virtualFileForSession,
                                          project = project)
    return JupyterTaskExecutorResult.FinishedSuccessfully(arrayOf(pythonTask))
  }

  /**
   * Defaults to the shared default config; subclasses override this getter to change how
   * processSqlRequest consumes results.
   */
  protected open val dataConsumerConfig: JupyterSqlDataConsumerConfig
    get() {
      return JupyterSqlDataConsumerConfig.defaultConfig
    }

  override fun onTasksCanceled(taskWithError: JupyterExecutionTask, canceledTasks: List<JupyterExecutionTask>) {
    // do nothing
  }

  /**
   * Nothing running is cancelled directly. Only the timestamp is moved, and executeIfApplicable
   * checks it against each task's creation time.
   */
  override fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    notebookVirtualFile.getJupyterSqlData().updateInterruptedTime()
  }

  private fun isEnabled() = JupyterSqlPluginSettings.isEnabled()

  private fun makeTaskWhichShowsError(cellPointer: NotebookIntervalPointer,
                                      notebookVirtualFile: BackedNotebookVirtualFile,
                                      project: Project,
                                      errorMessage: String): List<JupyterExecutionTask> {
    // The message is wrapped into code that raises a Python exception when the kernel runs it.
    return listOf(JupyterExecutionTask(
      JupyterCodeWrapper.raisePythonException(errorMessage),
      JupyterExecutionTask.Options.cellExecution(cellPointer),
      { e -> JupyterNotification.displayAndLogError(project, e) },
      notebookVirtualFile = notebookVirtualFile,
      virtualFileForSession = notebookVirtualFile,
      project = project
    ))
  }
}
