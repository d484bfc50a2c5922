// Stand-in for the host platform's link and scroll pane components.
package com.intellij.ui.components

import java.awt.Component
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JScrollPane

class ActionLink(text: String, listener: (ActionEvent) -> Unit) : JButton(text) {
  init {
    addActionListener(listener)
  }
}

class JBScrollPane(view: Component?) : JScrollPane(view)
