// Stand-in for the notebook plug-in's cell types.
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

enum class JupyterCellType { CODE, MARKDOWN, RAW, SQL, DATA_INPUT }
