// Stand-in for the notebook editor's cell model: cell intervals and pointers to them, a cell's text, and the editor's
// cells with their selected and hovered flags.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

interface NotebookCellLines {
  data class Interval(val ordinal: Int, val type: JupyterCellType, val lines: IntRange)
}

fun interface NotebookIntervalPointer {
  fun get(): NotebookCellLines.Interval?
}

fun Document.getContentText(interval: NotebookCellLines.Interval): CharSequence =
  text.split("\n").slice(interval.lines).joinToString("\n")

class EditorCell {
  val isSelected = AtomicBoolean()
  val isHovered = AtomicBoolean()
}

class NotebookCellInlayManager(cellCount: Int) {
  private val cells = List(cellCount) { EditorCell() }

  fun getCell(index: Int): EditorCell? = cells.getOrNull(index)

  companion object {
    private val KEY = Key.create<NotebookCellInlayManager>("notebook.cell.inlay.manager")

    fun get(editor: Editor): NotebookCellInlayManager? = editor.getUserData(KEY)

    fun install(editor: Editor, cellCount: Int): NotebookCellInlayManager = NotebookCellInlayManager(cellCount).also { editor.putUserData(KEY, it) }
  }
}
