// Stand-in for the host platform's browser launcher: the desktop's browser, when there is one.
package com.intellij.ide

import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  fun browse(url: String) {
    runCatching { Desktop.getDesktop().browse(URI(url)) }
  }
}
