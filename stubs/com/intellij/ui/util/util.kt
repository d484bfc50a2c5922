// Stand-in for the host platform's component size helpers.
package com.intellij.ui.util

import javax.swing.JComponent

val JComponent.preferredHeight: Int
  get() = preferredSize.height
