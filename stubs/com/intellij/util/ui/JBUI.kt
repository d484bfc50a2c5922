// Stand-in for the host platform's JBUI theme colours.
package com.intellij.util.ui

import java.awt.Color

object JBUI {
  object CurrentTheme {
    object Validator {
      fun warningBackgroundColor(): Color = Color(0xFF, 0xF4, 0xD6)
    }
  }
}
