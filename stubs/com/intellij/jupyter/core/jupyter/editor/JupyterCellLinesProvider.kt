// Stand-in for the notebook plug-in's cell lines provider: the type of the cell an interval covers.
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

interface JupyterCellLinesProvider {
  object Util {
    fun getJupyterCellType(interval: NotebookCellLines.Interval): JupyterCellType = interval.type
  }
}
