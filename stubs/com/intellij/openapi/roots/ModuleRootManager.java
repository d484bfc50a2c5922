// Stand-in for the host platform's ModuleRootManager: a module without source roots.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

public final class ModuleRootManager {
  public static ModuleRootManager getInstance(Module module) { return new ModuleRootManager(); }

  public VirtualFile[] getSourceRoots() { return VirtualFile.EMPTY_ARRAY; }
}
