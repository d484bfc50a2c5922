// Stand-in for the host platform's theme-aware color.
package com.intellij.ui

import java.awt.Color

class JBColor(rgb: Int) : Color(rgb) {
  companion object {
    @JvmField
    val lightGray: Color = Color.LIGHT_GRAY
  }
}
