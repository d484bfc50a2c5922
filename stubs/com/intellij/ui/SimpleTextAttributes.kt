// Stand-in for the host platform's text fragment attributes: only the color.
package com.intellij.ui

import java.awt.Color

class SimpleTextAttributes(val fgColor: Color?) {
  companion object {
    @JvmField
    val REGULAR_ATTRIBUTES = SimpleTextAttributes(null)

    @JvmField
    val GRAYED_ATTRIBUTES = SimpleTextAttributes(Color.GRAY)
  }
}
