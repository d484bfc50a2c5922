/*
 * Holds what a visualization cell's collect task needs: the cell, its Vega spec, the variable
 * name, deferreds for the table info and the raw data, and the cell's interval pointer.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.run

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.util.Key
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.api.DSDataFrameInfo
import kotlinx.coroutines.CompletableDeferred

data class VisualizationCellCollectTaskData(
    val cell: JupyterCell,
    val vegaSpec: String,
    val variableName: String,
    val tableInfoDeferred: CompletableDeferred<DSDataFrameInfo?>,
    val tableDataDeferred: CompletableDeferred<DSTableRawData>,
    val pointer: NotebookIntervalPointer
) {
    companion object {
        /**
         * A typed key for storing this data as user data; its id string must stay unique so it
         * does not clash with other keys.
         */
        internal val key: Key<VisualizationCellCollectTaskData> =
            Key.create<VisualizationCellCollectTaskData>("com.intellij.dataWrangler.jupyter.visualization.cell.collect.task.data")
    }
}
