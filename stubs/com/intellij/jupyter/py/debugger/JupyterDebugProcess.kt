// Stand-in for the notebook Python debugger: its helpers command makes the helper module importable.
package com.intellij.jupyter.py.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object JupyterDebugProcess {
  fun createHelpersCommand(project: Project, file: VirtualFile): String =
    "import sys, types\nsys.modules.setdefault(\"pydev_jupyter_vars\", types.ModuleType(\"pydev_jupyter_vars\"))"
}
