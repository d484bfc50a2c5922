// Stand-in for the JavaScript plug-in's NodeModuleUtil.
package com.intellij.lang.javascript.modules;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

public final class NodeModuleUtil {
  /** Whether a directory named node_modules holds file, below stop (anywhere when stop is null). */
  public static boolean hasNodeModulesDirInPath(VirtualFile file, VirtualFile stop) {
    for (VirtualFile dir = file.getParent(); dir != null && !dir.equals(stop); dir = dir.getParent()) {
      if (isNodeModules(dir)) return true;
    }
    return false;
  }

  public static boolean isNodeModules(VirtualFile file) { return file != null && file.getName().equals("node_modules"); }

  public static boolean isTypesDir(VirtualFile file) { return file.getName().equals("@types"); }

  /** The topmost directory with a package.json from dir up to the project's directory. */
  public static VirtualFile findMainModuleRoot(Project project, VirtualFile dir) {
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    VirtualFile result = null;
    for (; dir != null && (projectDir == null || VfsUtilCore.isAncestor(projectDir, dir, false)); dir = dir.getParent()) {
      if (dir.findChild("package.json") != null) result = dir;
    }
    return result;
  }
}
