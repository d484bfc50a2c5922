// Stand-in for the host platform's Kotlin UI DSL: rows of real Swing components in a one-column grid.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.ActionLink
import com.intellij.ui.layout.ComponentPredicate
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.ItemSelectable
import java.awt.event.ActionEvent
import java.awt.event.ItemEvent
import java.util.Vector
import javax.swing.*
import javax.swing.border.Border
import javax.swing.border.EmptyBorder
import javax.swing.border.TitledBorder
import javax.swing.text.JTextComponent

enum class Align { FILL }

enum class BottomGap { MEDIUM }

class DialogPanel : JPanel(GridBagLayout()) {
  fun withBorder(border: Border): DialogPanel = apply { this.border = border }
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }

class Panel internal constructor(private val container: JPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row()
    container.add(row.component, GridBagConstraints().apply {
      gridy = container.componentCount
      weightx = 1.0
      fill = GridBagConstraints.HORIZONTAL
      insets = Insets(2, 4, 2, 4)
    })
    label?.let { row.label(it) }
    row.init()
    row.finish()
    return row
  }

  fun indent(init: Panel.() -> Unit): Row = nested(EmptyBorder(0, 20, 0, 0), init)

  fun group(title: String, init: Panel.() -> Unit): Row = nested(TitledBorder(title), init)

  private fun nested(border: Border, init: Panel.() -> Unit): Row =
    row { cell(JPanel(GridBagLayout()).also { it.border = border; Panel(it).init() }).align(Align.FILL) }
}

class Row internal constructor() {
  internal val component = JPanel(GridBagLayout())
  private var filled = false

  private fun constraints(fill: Boolean) = GridBagConstraints().apply {
    gridy = 0
    anchor = GridBagConstraints.WEST
    insets = Insets(0, 0, 0, 6)
    if (fill) {
      weightx = 1.0
      this.fill = GridBagConstraints.HORIZONTAL
    }
  }

  internal fun fill(cell: JComponent) {
    filled = true
    (component.layout as GridBagLayout).setConstraints(cell, constraints(true))
  }

  // Without a filling cell, a glue at the end keeps the cells on the left.
  internal fun finish() {
    if (!filled) component.add(Box.createHorizontalGlue(), constraints(true))
  }

  fun <T : JComponent> cell(component: T): Cell<T> {
    this.component.add(component, constraints(false))
    return Cell(component, this)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun checkBox(text: String): Cell<JCheckBox> = cell(JCheckBox(text))

  // A line of at most maxLineLength characters; longer text wraps.
  fun comment(text: String, maxLineLength: Int = -1): Cell<JEditorPane> = cell(JEditorPane("text/html", text).apply {
    isEditable = false
    if (maxLineLength > 0) setSize(maxLineLength * getFontMetrics(font).charWidth('0'), Short.MAX_VALUE.toInt())
  })

  fun <T> comboBox(items: Collection<T>): Cell<ComboBox<T>> = cell(ComboBox(DefaultComboBoxModel(Vector(items))))

  fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> = cell(ActionLink(text, action))

  fun textFieldWithBrowseButton(descriptor: FileChooserDescriptor, fileChosen: ((VirtualFile) -> String)? = null): Cell<TextFieldWithBrowseButton> =
    cell(TextFieldWithBrowseButton(descriptor, fileChosen))

  fun contextHelp(text: String): Cell<JLabel> = cell(JLabel("(?)").apply { toolTipText = text })

  /**
   * Whatever gap is given, this stub sets the same 12-pixel bottom border and replaces any border
   * the row had, unlike the real DSL, which sizes the gap by its kind.
   */
  @Suppress("UNUSED_PARAMETER")
  fun bottomGap(gap: BottomGap): Row = apply { component.border = EmptyBorder(0, 0, 12, 0) }

  fun visibleIf(property: ObservableProperty<Boolean>): Row = apply {
    visible(property.get())
    property.afterChange { visible(it) }
  }

  fun visible(isVisible: Boolean): Row = apply { component.isVisible = isVisible }
}

class Cell<T : JComponent> internal constructor(val component: T, private val row: Row) {
  /**
   * Whatever Align is given, the cell only takes the row's spare width here, while Align.FILL in
   * the real DSL fills both width and height.
   */
  @Suppress("UNUSED_PARAMETER")
  fun align(align: Align): Cell<T> = apply { row.fill(component) }

  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

  // A combo box reports its newly selected item only; a button each change of state.
  fun onChanged(listener: (T) -> Unit): Cell<T> = apply {
    (component as ItemSelectable).addItemListener {
      if (component !is JComboBox<*> || it.stateChange == ItemEvent.SELECTED) listener(component)
    }
  }

  fun enabledIf(predicate: ComponentPredicate): Cell<T> = apply {
    component.isEnabled = predicate()
    predicate.addListener { component.isEnabled = it }
  }
}

fun <T : AbstractButton> Cell<T>.selected(value: Boolean): Cell<T> = apply { component.isSelected = value }

fun <T : JComponent> Cell<T>.text(text: String): Cell<T> = apply {
  when (val c = component) {
    is JTextComponent -> c.text = text
    is TextFieldWithBrowseButton -> c.text = text
  }
}
