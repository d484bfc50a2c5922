// Stand-in for the Python debugger's table command parameters: a row range.
package com.jetbrains.python.debugger.pydev.tables

class PyDevCommandParameters(val start: Int, val end: Int, val x: String?)
