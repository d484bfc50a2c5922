/*
 * isEnabled always answers true, so no setting switches SQL cells off.
 */
package com.intellij.dataspell.jupyter.customCells.sql

object JupyterSqlPluginSettings {
  fun isEnabled(): Boolean = true
}
