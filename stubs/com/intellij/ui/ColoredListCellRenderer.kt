// Stand-in for the host platform's list renderer made of colored text fragments: a label per fragment.
package com.intellij.ui

import java.awt.Component
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

abstract class ColoredListCellRenderer<T> : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)), ListCellRenderer<T> {
  override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component {
    removeAll()
    font = list.font
    background = if (selected) list.selectionBackground else list.background
    foreground = if (selected) list.selectionForeground else list.foreground
    customizeCellRenderer(list, value, index, selected, hasFocus)
    return this
  }

  protected abstract fun customizeCellRenderer(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

  /**
   * Only the fragment's color is applied here, unlike the platform renderer, which also applies
   * its font style.
   */
  fun append(fragment: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES) {
    add(JLabel(fragment).also { it.font = font; it.foreground = attributes.fgColor ?: foreground })
  }
}
