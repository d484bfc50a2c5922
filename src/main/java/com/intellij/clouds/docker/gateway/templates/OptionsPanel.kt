/*
 * Builds a two-column form for devcontainer template options: a label per option id, with its
 * description as tooltip, beside an editor chosen from the option's type, values and proposals.
 * OptionsPanel rebuilds all rows on each setup call and keeps the editors in row order, so callers
 * read the choices back through each editor's optionId and optionValue.
 */
package com.intellij.clouds.docker.gateway.templates

import com.intellij.docker.agent.devcontainers.feautures.TemplateOption
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/** One labelled editor per template option, each starting at the option's default. */
class OptionsPanel : JPanel(GridBagLayout()) {
  /**
   * Backing list; editors exposes it read-only, in row order.
   */
  private val _editors = mutableListOf<OptionEditor>()
  val editors: List<OptionEditor> get() = _editors

  /**
   * Clears the previous rows and editors first; a null map gives an empty form, and rows follow
   * the map's iteration order.
   */
  fun setup(options: Map<String, TemplateOption>?) {
    removeAll()
    _editors.clear()
    options.orEmpty().entries.forEachIndexed { row, (id, option) ->
      val editor = OptionEditor(id, option)
      // Labels sit in column 0 with weight 0 and editors in column 1 with weight 1, so editors
      // take all extra width.
      add(JLabel(id).apply { toolTipText = option.description }, constraints(0, row, 0.0))
      add(editor, constraints(1, row, 1.0))
      _editors += editor
    }
    // Needed because components are added to a panel that may already be shown.
    revalidate()
    repaint()
  }

  private fun constraints(x: Int, y: Int, weight: Double) = GridBagConstraints().apply {
    gridx = x
    gridy = y
    weightx = weight
    fill = GridBagConstraints.HORIZONTAL
    anchor = GridBagConstraints.WEST
    insets = Insets(2, 4, 2, 4)
  }
}

class OptionEditor(val optionId: String?, option: TemplateOption) : JPanel(BorderLayout()) {
  /**
   * Checked in order, so an option of type "boolean" becomes a checkbox even when it lists values;
   * the checkbox starts checked only when the default is exactly "true".
   */
  private val editor: JComponent = when {
    option.type == "boolean" -> JCheckBox(option.description).apply { isSelected = option.default == "true" }
    option.enum != null -> JComboBox(option.enum.toTypedArray()).apply { selectedItem = option.default }
    // Proposals give an editable combo box, so values outside the list can be typed.
    option.proposals != null -> JComboBox(option.proposals.toTypedArray()).apply { isEditable = true; selectedItem = option.default }
    else -> JTextField(option.default.orEmpty())
  }

  init {
    add(editor)
  }

  /** The edited value; null when empty. */
  val optionValue: String?
    get() = when (editor) {
      is JCheckBox -> editor.isSelected.toString()
      is JComboBox<*> -> editor.selectedItem?.toString()
      else -> (editor as JTextField).text
    }?.takeIf { it.isNotEmpty() }
}
