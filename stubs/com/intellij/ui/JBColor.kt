// Stand-in for the host platform's theme-aware color.
package com.intellij.ui

import java.awt.Color

class JBColor {
  companion object {
    @JvmField
    val lightGray: Color = Color.LIGHT_GRAY
  }
}
