// Stand-in for the host platform's combo box.
package com.intellij.openapi.ui

import javax.swing.ComboBoxModel
import javax.swing.JComboBox

class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model) {
  @Suppress("UNUSED_PARAMETER")
  fun setSwingPopup(isSwingPopup: Boolean) {}
}
