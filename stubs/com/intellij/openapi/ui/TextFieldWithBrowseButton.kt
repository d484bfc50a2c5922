// Stand-in for the host platform's path field: a text field and a button that opens a file chooser.
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.JTextField

class TextFieldWithBrowseButton(descriptor: FileChooserDescriptor, fileChosen: ((VirtualFile) -> String)?) : JPanel(BorderLayout()) {
  private val textField = JTextField()

  var text: String
    get() = textField.text
    set(value) { textField.text = value }

  init {
    add(textField)
    add(JButton("...").apply {
      addActionListener {
        val chooser = JFileChooser(textField.text)
        // Only chooseFiles and chooseFolders are read here; the descriptor's jar and
        // multiple-choice flags are ignored, unlike the platform's chooser.
        chooser.fileSelectionMode = when {
          !descriptor.chooseFolders -> JFileChooser.FILES_ONLY
          descriptor.chooseFiles -> JFileChooser.FILES_AND_DIRECTORIES
          else -> JFileChooser.DIRECTORIES_ONLY
        }
        if (chooser.showOpenDialog(this@TextFieldWithBrowseButton) == JFileChooser.APPROVE_OPTION) {
          val file = LocalFileSystem.getInstance().findFileByNioFile(chooser.selectedFile.toPath())
          text = file?.let { fileChosen?.invoke(it) } ?: chooser.selectedFile.path
        }
      }
    }, BorderLayout.EAST)
  }
}
