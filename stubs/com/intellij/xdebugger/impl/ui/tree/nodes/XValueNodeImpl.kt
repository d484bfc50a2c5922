// Stand-in for the debugger's value tree node: holds a value.
package com.intellij.xdebugger.impl.ui.tree.nodes

class XValueNodeImpl(val valueContainer: Any)
