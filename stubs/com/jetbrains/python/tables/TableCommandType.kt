// Stand-in for the Python plug-in's table command types.
package com.jetbrains.python.tables

enum class TableCommandType { DF_INFO, SLICE }
