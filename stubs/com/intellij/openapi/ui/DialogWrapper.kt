// Stand-in for the host platform's dialog base: the center panel with OK and Cancel in a modal JDialog made by show().
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Frame
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.WindowConstants

abstract class DialogWrapper(@Suppress("UNUSED_PARAMETER") canBeParent: Boolean) {
  var title: String = ""
  var isResizable: Boolean = true
  private var centerPanel: JComponent? = null
  private var window: JDialog? = null
  private var isOK = false

  protected fun init() {
    centerPanel = createCenterPanel()
  }

  protected abstract fun createCenterPanel(): JComponent?

  fun pack() {
    // The window exists only while show() runs, so unlike the platform, whose dialog exists from
    // construction, a call outside show() does nothing.
    window?.pack()
  }

  fun show() {
    isOK = false
    val dialog = JDialog(null as Frame?, title, true)
    window = dialog
    val ok = JButton("OK").apply { addActionListener { isOK = true; dialog.dispose() } }
    val cancel = JButton("Cancel").apply { addActionListener { dialog.dispose() } }
    centerPanel?.let { dialog.contentPane.add(it, BorderLayout.CENTER) }
    dialog.contentPane.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(ok); add(cancel) }, BorderLayout.SOUTH)
    dialog.rootPane.defaultButton = ok
    dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    dialog.isResizable = isResizable
    dialog.pack()
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
    window = null
  }

  fun showAndGet(): Boolean {
    show()
    return isOK
  }
}
