// Stand-in for the JavaScript plug-in's JSNodeModuleStructure: the package below node_modules that holds a file.
package com.intellij.lang.javascript.modules;

import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

public final class JSNodeModuleStructure {
  public final VirtualFile moduleDirectory;
  private final String packageName;

  private JSNodeModuleStructure(VirtualFile moduleDirectory, String packageName) {
    this.moduleDirectory = moduleDirectory;
    this.packageName = packageName;
  }

  /** For a file inside node_modules/pkg or node_modules/@scope/pkg (the innermost node_modules), else null. */
  public static JSNodeModuleStructure getStructure(Project project, VirtualFile file) {
    VirtualFile child = file;
    for (VirtualFile dir = file.getParent(); dir != null; child = dir, dir = dir.getParent()) {
      if (!NodeModuleUtil.isNodeModules(dir)) continue;
      if (child.equals(file) && !file.isDirectory()) return null;
      String name = child.getName();
      if (name.startsWith("@")) {
        String rest = VfsUtilCore.getRelativePath(file, child);
        if (rest == null || rest.isEmpty()) return null;
        String inner = rest.split("/")[0];
        return new JSNodeModuleStructure(child.findChild(inner), name + "/" + inner);
      }
      return new JSNodeModuleStructure(child, name);
    }
    return null;
  }

  /** The package name, with "@types/" taken off, and the path below the package. */
  public String getNodeModulePath(VirtualFile file) {
    String name = ES6CreateImportUtil.convertAtTypesToOriginalName(packageName);
    String path = VfsUtilCore.getRelativePath(file, moduleDirectory);
    return path == null || path.isEmpty() ? name : name + "/" + path;
  }
}
