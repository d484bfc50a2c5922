// Stand-in for the notebook plug-in's execution tasks: the task, its options, the executor extension and its results.
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonPrimitive

class JupyterExecutionTask(
  val codeLines: String,
  val options: Options,
  val exceptionCallback: (Exception) -> Unit,
  val callbacks: List<JupyterExecutionCallbackAdapter> = emptyList(),
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val virtualFileForSession: BackedNotebookVirtualFile,
  project: Project,
  val deferredResult: CompletableDeferred<Boolean>? = null,
) {
  private val ownProject = project
  val project: Project? get() = ownProject.takeUnless { it.isDisposed }
  val source: CompletableFuture<String?> = CompletableFuture.completedFuture(codeLines)

  class Options private constructor(val cellPointer: NotebookIntervalPointer?, private val data: Map<Key<*>, Any?>) {
    fun <T> withData(key: Key<T>, value: T): Options = Options(cellPointer, data + (key to value))

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: Key<T>): T? = data[key] as T?

    companion object {
      fun cellExecution(pointer: NotebookIntervalPointer): Options = Options(pointer, emptyMap())
      fun preExecution(): Options = Options(null, emptyMap())
    }
  }
}

interface JupyterTaskExecutor {
  fun createTasksIfApplicable(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, document: Document,
                              cellPointer: NotebookIntervalPointer): List<JupyterExecutionTask>?

  suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult?

  fun onTasksCanceled(taskWithError: JupyterExecutionTask, canceledTasks: List<JupyterExecutionTask>)

  fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile)

  companion object {
    val EP_NAME = ExtensionPointName<JupyterTaskExecutor>("com.intellij.jupyter.taskExecutor")
  }
}

sealed class JupyterTaskExecutorResult {
  class Failed(val message: String) : JupyterTaskExecutorResult()
  class FinishedSuccessfully(val tasks: Array<JupyterExecutionTask> = emptyArray()) : JupyterTaskExecutorResult() {
    constructor(task: JupyterExecutionTask) : this(arrayOf(task))
  }
}

enum class JupyterExecutionStatus { OK, FAILED }

object JupyterCodeWrapper {
  fun raisePythonException(message: String): String = "raise Exception(${JsonPrimitive(message)})"
}
