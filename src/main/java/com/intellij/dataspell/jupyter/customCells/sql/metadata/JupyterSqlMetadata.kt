package com.intellij.dataspell.jupyter.customCells.sql.metadata

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell

/** The cell's "sql" metadata: the data source to query (none: the kernel's data frames) and the result's variable. */
class JupyterSqlMetadata(val dataSourceName: String?, val variableName: String?)

fun JupyterCell.getSqlMetadataOrDefault(): JupyterSqlMetadata =
  metadataSection("sql").let { JupyterSqlMetadata(it?.get("dataSourceName"), it?.get("variableName")) }
