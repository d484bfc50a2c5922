/*
 * Finds the editor cell for a Jupyter cell in the selected editor and changes its state: it
 * selects the cell, or flips its hovered flag if the cell is already selected.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.run

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateVisualizationCell(
    cell: JupyterCell,
    project: Project
) {
    val fileEditorManager = FileEditorManagerEx.getInstanceExAsync(project)
    // The editor and cell inlay state are read and changed on the EDT.
    withContext(Dispatchers.EDT) {
        // Each lookup stops quietly if its value is missing: no selected editor, no cell index, no
        // inlay manager, or no cell at that index.
        val currentEditor = fileEditorManager.selectedTextEditor ?: return@withContext
        val jupyterCellIndex = cell.index ?: return@withContext
        val inlayModel = NotebookCellInlayManager.get(currentEditor) ?: return@withContext
        val editorCell = inlayModel.getCell(jupyterCellIndex) ?: return@withContext
        if (!editorCell.isSelected.get()) {
            editorCell.isSelected.set(true)
        } else {
            // toggle hovered state
            editorCell.isHovered.set(!editorCell.isHovered.get())
        }
    }
}
