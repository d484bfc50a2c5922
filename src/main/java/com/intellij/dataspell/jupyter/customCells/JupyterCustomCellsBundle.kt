/*
 * Fetches a message by key from a resource bundle loaded on first use, then fills its
 * MessageFormat placeholders with the parameters.
 */
package com.intellij.dataspell.jupyter.customCells

import java.text.MessageFormat
import java.util.ResourceBundle

object JupyterCustomCellsBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.JupyterCustomCellsBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
