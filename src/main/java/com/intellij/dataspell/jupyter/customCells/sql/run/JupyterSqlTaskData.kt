/*
 * Describes one SQL cell run and a clock for each notebook. A task's options carry either
 * JupyterDBSqlTaskData, for a database, or JupyterDataFrameSqlTaskData, for the kernel's data
 * frames, under keyJupyterSqlTaskData, together with a creation stamp. Each notebook file holds at
 * most one JupyterSqlData, which is created on first request and kept in its user data.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

sealed class JupyterSqlTaskData {
  abstract val variableName: String
  abstract val creationTime: Long

  companion object {
    val keyJupyterSqlTaskData: Key<JupyterSqlTaskData> = Key.create("jupyter.sql.task.data")
  }
}

class JupyterDBSqlTaskData(val dataSource: DbDataSource, override val variableName: String, override val creationTime: Long) : JupyterSqlTaskData()

class JupyterDataFrameSqlTaskData(override val variableName: String, override val creationTime: Long) : JupyterSqlTaskData()

/** A notebook's SQL clock: task creation and interrupts take increasing stamps from it. */
class JupyterSqlData {
  val time = JupyterSqlClock()
  /**
   * Starts at 0, below every stamp the clock issues; collectors of the flow see each new interrupt
   * stamp.
   */
  val lastInterruptedTime = MutableStateFlow(0L)

  fun updateInterruptedTime() {
    lastInterruptedTime.value = time.generateNew()
  }
}

class JupyterSqlClock {
  private val last = AtomicLong()

  /**
   * Starts at 0 and returns one more on each call, atomically, so the first stamp is 1 and
   * concurrent callers get distinct stamps.
   */
  fun generateNew(): Long = last.incrementAndGet()
}

private val jupyterSqlDataKey = Key.create<JupyterSqlData>("jupyter.sql.data")

/**
 * Locking on the file means two threads asking at once get the same JupyterSqlData, instead of
 * each storing its own.
 */
fun BackedNotebookVirtualFile.getJupyterSqlData(): JupyterSqlData = synchronized(this) {
  getUserData(jupyterSqlDataKey) ?: JupyterSqlData().also { putUserData(jupyterSqlDataKey, it) }
}

/**
 * Null when the task's options hold no SQL task data.
 */
fun JupyterExecutionTask.getSqlData(): JupyterSqlTaskData? = options[JupyterSqlTaskData.keyJupyterSqlTaskData]

/**
 * Matches names exactly; when several data sources share the name, the first in the facade's list
 * wins, and null means none matched.
 */
fun Project.findDataBaseByName(name: String): DbDataSource? = DbPsiFacade.getInstance(this).dataSources.firstOrNull { it.name == name }
