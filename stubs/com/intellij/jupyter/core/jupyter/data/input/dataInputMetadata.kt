// Stand-in for the notebook plug-in's data-input cell metadata: the "dataInputTable" object of the cell's metadata.
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell

class DataInputTableMetadata(val dataSourceUniqueId: String?, val tableObjectPath: String?, val variableName: String?)

fun JupyterCell.getHasTableMetadata(): Boolean = metadata.containsKey("dataInputTable")

fun JupyterCell.getDataInputTableMetadata(): DataInputTableMetadata? =
  metadataSection("dataInputTable")?.let { DataInputTableMetadata(it["dataSourceUniqueId"], it["tableObjectPath"], it["variableName"]) }
