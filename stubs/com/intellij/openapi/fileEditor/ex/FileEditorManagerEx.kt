// Stand-in for the host platform's FileEditorManagerEx: the project's selected text editor.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class FileEditorManagerEx {
  @Volatile
  var selectedTextEditor: Editor? = null

  companion object {
    suspend fun getInstanceExAsync(project: Project): FileEditorManagerEx = project.service()
  }
}
