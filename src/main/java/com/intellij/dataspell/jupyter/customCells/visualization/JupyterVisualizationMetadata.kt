package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell

/** The cell's "visualization" metadata: the kernel variable that holds the plotted data frame. */
class JupyterVisualizationMetadata(val variableName: String?)

fun JupyterCell.getVisualizationMetadata(): JupyterVisualizationMetadata? =
  metadataSection("visualization")?.let { JupyterVisualizationMetadata(it["variableName"]) }
