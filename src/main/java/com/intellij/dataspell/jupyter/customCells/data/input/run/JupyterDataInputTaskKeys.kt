/*
 * Two typed user-data keys: one stores a data source's SQL task data and the other a database
 * table element.
 */
package com.intellij.dataspell.jupyter.customCells.data.input.run

import com.intellij.database.model.DasObject
import com.intellij.dataspell.jupyter.customCells.sql.run.JupyterDBSqlTaskData
import com.intellij.openapi.util.Key

val dataSourceTaskKey: Key<JupyterDBSqlTaskData> = Key.create("jupyter.data.input.data.source")

val tableElementTaskKey: Key<DasObject> = Key.create("jupyter.data.input.table")
