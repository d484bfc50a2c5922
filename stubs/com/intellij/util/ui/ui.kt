// Stand-in for the host platform's UI helpers: sizes (unscaled), borders, theme colours, text truncation.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.FontMetrics
import javax.swing.BorderFactory
import javax.swing.border.Border

class JBDimension(width: Int, height: Int) : Dimension(width, height)

object JBUI {
  /**
   * Returns i unchanged, while the platform's JBUI.scale multiplies it by the UI scale factor.
   */
  fun scale(i: Int): Int = i

  object Borders {
    fun customLineBottom(color: Color): Border = BorderFactory.createMatteBorder(0, 0, 1, 0, color)
  }

  object CurrentTheme {
    object Validator {
      fun warningBackgroundColor(): Color = Color(0xFF, 0xF4, 0xD6)
    }
  }
}

object SwingHelper {
  fun truncateStringWithEllipsis(text: String, maxWidth: Int, fm: FontMetrics): String {
    if (fm.stringWidth(text) <= maxWidth) return text
    var end = text.length
    while (end > 0 && fm.stringWidth(text.substring(0, end) + "...") > maxWidth) end--
    return text.substring(0, end) + "..."
  }
}
