// Stand-in for the JavaScript plug-in's JSLibraryUtil.
package com.intellij.lang.javascript.library;

import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class JSLibraryUtil {
  public static boolean isProbableLibraryFile(VirtualFile file, Project project) { return NodeModuleUtil.hasNodeModulesDirInPath(file, null); }

  /** Whether every name ("" and "." aside) is the name of a directory that holds file, below stop. */
  public static boolean hasAllDirectoriesInPath(VirtualFile file, String[] names, VirtualFile stop) {
    outer:
    for (String name : names) {
      if (name.isEmpty() || name.equals(".")) continue;
      for (VirtualFile dir = file.getParent(); dir != null && !dir.equals(stop); dir = dir.getParent()) {
        if (dir.getName().equals(name)) continue outer;
      }
      return false;
    }
    return true;
  }
}
