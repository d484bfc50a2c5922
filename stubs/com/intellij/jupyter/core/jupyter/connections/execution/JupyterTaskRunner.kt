// Stand-in for the notebook plug-in's task runner: each cell goes to the first executor that makes tasks for it (else a
// code cell is plain code, other cells give no task); each task to the first executor that takes it, its follow-up tasks next, the rest to the kernel.
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterTaskRunner(private val project: Project) {
  private val executors get() = JupyterTaskExecutor.EP_NAME.extensionList

  fun createTasks(file: BackedNotebookVirtualFile, pointer: NotebookIntervalPointer): List<JupyterExecutionTask> {
    val document = file.notebook.document
    return executors.firstNotNullOfOrNull { it.createTasksIfApplicable(project, file, document, pointer) }
           ?: if (pointer.get()!!.type != JupyterCellType.CODE) emptyList() else listOf(JupyterExecutionTask(document.getContentText(pointer.get()!!).toString(), JupyterExecutionTask.Options.cellExecution(pointer),
                                          {}, notebookVirtualFile = file, virtualFileForSession = file, project = project))
  }

  fun interrupt(file: BackedNotebookVirtualFile) = executors.forEach { it.interruptExecution(project, file) }

  /** Runs the tasks; returns each task the kernel ran with its reply, and each executor failure. */
  suspend fun run(tasks: List<JupyterExecutionTask>): List<Pair<JupyterExecutionTask, KernelReply>> {
    val done = mutableListOf<Pair<JupyterExecutionTask, KernelReply>>()
    val queue = ArrayDeque(tasks)
    while (queue.isNotEmpty()) {
      val task = queue.removeFirst()
      val result = try {
        executors.firstNotNullOfOrNull { it.executeIfApplicable(task) }
      }
      catch (e: Exception) {
        task.exceptionCallback(e)
        JupyterTaskExecutorResult.Failed(e.toString())
      }
      when (result) {
        is JupyterTaskExecutorResult.FinishedSuccessfully -> queue.addAll(0, result.tasks.toList())
        is JupyterTaskExecutorResult.Failed -> done += task to KernelReply("", null, result.message)
        null -> {
          val reply = runInKernel(task)
          done += task to reply
          if (reply.error != null) {
            executors.forEach { it.onTasksCanceled(task, queue.toList()) }
            queue.clear()
          }
        }
      }
    }
    return done
  }

  private suspend fun runInKernel(task: JupyterExecutionTask): KernelReply {
    val file = task.virtualFileForSession
    val reply = withContext(Dispatchers.IO) { project.service<JupyterKernels>().kernel(file.file).execute(task.codeLines) }
    val messages = listOfNotNull(JupyterMessage("stream", reply.stream).takeIf { reply.stream.isNotEmpty() },
                                 reply.result?.let { JupyterMessage("execute_result", it) }, reply.error?.let { JupyterMessage("error", it) })
    for (callback in task.callbacks) {
      messages.forEach(callback::onUpdateOutput)
      callback.onStatus(JupyterStatusMessage(if (reply.error == null) JupyterExecutionState.IDLE else JupyterExecutionState.ERROR))
    }
    task.deferredResult?.complete(reply.error == null)
    task.options.cellPointer?.let { pointer ->
      JupyterInlayProgressStatusManager.getInstance(project)
        .executionStopped(pointer, task.notebookVirtualFile, if (reply.error == null) JupyterExecutionStatus.OK else JupyterExecutionStatus.FAILED)
    }
    return reply
  }
}
