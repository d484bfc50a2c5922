// Stand-in for the notebook plug-in's progress inlays: records each cell's state ("RUNNING", then the final status).
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap

class JupyterInlayProgressStatusManager {
  val states = ConcurrentHashMap<NotebookIntervalPointer, String>()

  fun executionStarted(pointer: NotebookIntervalPointer, file: BackedNotebookVirtualFile, startTime: ZonedDateTime) {
    states[pointer] = "RUNNING"
  }

  fun executionStopped(pointer: NotebookIntervalPointer, file: BackedNotebookVirtualFile, status: JupyterExecutionStatus) {
    states[pointer] = status.name
  }

  companion object {
    val keyStartTime: Key<ZonedDateTime> = Key.create("jupyter.progress.start.time")

    fun getInstance(project: Project): JupyterInlayProgressStatusManager = project.service()
  }
}
