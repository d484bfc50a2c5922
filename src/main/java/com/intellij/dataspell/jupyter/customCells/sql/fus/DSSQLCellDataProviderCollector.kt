/*
 * Writes a debug-level line to the IDE log when an SQL cell starts, naming the simple class name
 * of its task data.
 */
package com.intellij.dataspell.jupyter.customCells.sql.fus

import com.intellij.dataspell.jupyter.customCells.sql.run.JupyterSqlTaskData
import com.intellij.openapi.diagnostic.Logger

object DSSQLCellDataProviderCollector {
  private val LOG = Logger.getInstance(DSSQLCellDataProviderCollector::class.java)

  fun logSqlCellStarted(providerClass: Class<out JupyterSqlTaskData>) = LOG.debug("SQL cell started: ${providerClass.simpleName}")
}
